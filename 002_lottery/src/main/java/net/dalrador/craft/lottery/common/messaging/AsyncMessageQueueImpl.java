package net.dalrador.craft.lottery.common.messaging;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.dalrador.craft.lottery.common.util.ConfigManager;
import net.dalrador.craft.lottery.common.util.FoliaSupport;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Default MessageQueue implementation with rate limiting and queuing.
 */
class AsyncMessageQueueImpl implements MessageQueue {
    
    private final JavaPlugin plugin;
    private final RateLimiter rateLimiter;
    private final Queue<QueuedMessage> messageQueue;
    private final List<Backend> backends;
    private final AtomicBoolean processing;
    private final int maxQueueSize;
    private final QueueOverflowPolicy overflowPolicy;
    private final boolean skipScheduler;
    
    /**
     * Backends are loaded from config before the repeating drain task starts. Messages wait in a
     * queue capped at 1000 entries and are drained at most 10 per run. Each is gated per
     * destination by the rate limiter, then handed to the first backend listing that destination.
     */
    AsyncMessageQueueImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        this.skipScheduler = false;
        this.rateLimiter = new TokenBucketRateLimiter(100, 10, 1000);
        this.messageQueue = new ConcurrentLinkedQueue<>();
        this.backends = new CopyOnWriteArrayList<>();
        this.processing = new AtomicBoolean(false);
        this.maxQueueSize = 1000; // Default max queue size
        this.overflowPolicy = QueueOverflowPolicy.REJECT_NEW; // Default policy
        
        // Initialize configured backends
        initializeBackends();
        
        // Start processing queue
        startProcessing();
    }
    
    // Constructor that can skip starting the scheduler; no backends are configured
    AsyncMessageQueueImpl(JavaPlugin plugin, boolean skipScheduler) {
        // With skipScheduler true, no repeating task runs and sendMessage never drains inline.
        // Only triggerProcessing moves messages.
        this.plugin = plugin;
        this.skipScheduler = skipScheduler;
        this.rateLimiter = new TokenBucketRateLimiter(100, 10, 1000);
        this.messageQueue = new ConcurrentLinkedQueue<>();
        this.backends = new CopyOnWriteArrayList<>();
        this.processing = new AtomicBoolean(false);
        this.maxQueueSize = 1000; // Default max queue size
        this.overflowPolicy = QueueOverflowPolicy.REJECT_NEW; // Default policy
        
        if (!skipScheduler) {
            // Start processing queue
            startProcessing();
        }
    }
    
    private void initializeBackends() {
        // Any failure here is logged and leaves the backend list empty, so every later message
        // completes false for want of a backend.
        try {
            // Load configuration
            ConfigManager configManager = new ConfigManager(plugin);
            MessageQueueConfig config = new MessageQueueConfig(configManager);
            
            // Create Discord backend if enabled and configured
            if (config.isDiscordBackendEnabled()) {
                Map<String, String> webhookUrls = config.getDiscordWebhookUrls();
                if (!webhookUrls.isEmpty()) {
                    DiscordWebhookBackend discordBackend = new DiscordWebhookBackend(webhookUrls);
                    registerBackend(discordBackend);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to initialize message queue backends: " + e.getMessage());
        }
    }
    
    private void startProcessing() {
        try {
            // The first run is after 1 tick, then every 2 ticks. At 20 ticks per second that is 10
            // runs, so at most 100 messages per second.
            FoliaSupport.scheduleRepeating(plugin, this::processQueue, 1L, 2L); // Process every 2 ticks
        } catch (Throwable t) {
            // If FoliaSupport scheduling failed, log and fall back to the Bukkit scheduler
            plugin.getLogger().warning("AsyncMessageQueueImpl: failed to schedule via FoliaSupport: " + t.getMessage());
            plugin.getServer().getScheduler().runTaskTimer(plugin, this::processQueue, 1L, 2L);
        }
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        return sendMessage("default", message);
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(String destination, Message message) {
        // Null arguments throw at once instead of failing the returned future.
        if (message == null) {
            throw new NullPointerException("message cannot be null");
        }
        if (destination == null) {
            throw new NullPointerException("destination cannot be null");
        }
        
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Check queue size limits
        if (messageQueue.size() >= maxQueueSize) {
            // Only REJECT_NEW completes the future exceptionally. Both drop policies complete it
            // with false.
            switch (overflowPolicy) {
                case REJECT_NEW -> {
                    future.completeExceptionally(new IllegalStateException("Message queue is full"));
                    return future;
                }
                // One entry is evicted, so the new message still fits under the cap.
                case DROP_OLDEST -> {
                    // Remove oldest message and complete its future with false
                    QueuedMessage oldest = messageQueue.poll();
                    if (oldest != null) {
                        oldest.future.complete(false);
                    }
                    // Continue with adding new message
                }
                case DROP_NEWEST -> {
                    // Complete new message as failure without adding to queue
                    future.complete(false);
                    return future;
                }
            }
        }
        
        // Queue the message
        messageQueue.offer(new QueuedMessage(destination, message, future, System.currentTimeMillis()));
        
        // Trigger immediate processing (but not if skipScheduler or already processing)
        if (!skipScheduler && processing.compareAndSet(false, true)) {
            // The repeating task does nothing while the flag is false, so this flip is what wakes
            // it. compareAndSet lets only one sender drain inline, and it does so on its own
            // thread.
            processQueue();
        }
        
        return future;
    }
    
    @Override
    public boolean isEnabled() {
        // Enabled if we have any backends registered and at least one is enabled
        return !backends.isEmpty() && backends.stream().anyMatch(Backend::isEnabled);
    }
    
    @Override
    public Set<String> getSupportedDestinations() {
        return backends.stream()
            .flatMap(backend -> backend.getSupportedDestinations().stream())
            .collect(Collectors.toSet());
    }
    
    /**
     * Register a backend with this message queue.
     * 
     * @param backend The backend to register
     * @throws NullPointerException if backend is null
     */
    public void registerBackend(Backend backend) {
        if (backend == null) {
            throw new NullPointerException("backend cannot be null");
        }
        backends.add(backend);
    }
    
    /**
     * Unregister a backend from this message queue.
     * 
     * @param backend The backend to unregister
     * @return true if the backend was removed
     */
    public boolean unregisterBackend(Backend backend) {
        return backends.remove(backend);
    }
    
    /**
     * Get a copy of all registered backends.
     * 
     * @return A copy of the backends list
     */
    public List<Backend> getBackends() {
        // This returns a snapshot, so editing it does not change the registered backends.
        return new CopyOnWriteArrayList<>(backends);
    }
    
    /**
     * The flag gates every run. Once the queue empties it is cleared, and scheduled runs do
     * nothing until the next send or a rate-limited message rejoins the queue.
     */
    private void processQueue() {
        if (!processing.get()) {
            return;
        }
        
        try {
            // Process up to 10 messages per tick to avoid blocking
            for (int processed = 0; processed < 10; processed++) {
                QueuedMessage queuedMessage = messageQueue.poll();
                if (queuedMessage == null) {
                    break; // No more messages
                }
                
                processMessage(queuedMessage);
            }
            
            // If queue is empty, pause processing
            if (messageQueue.isEmpty()) {
                processing.set(false);
                // A message offered between the check and the clear found the flag still set.
                if (!messageQueue.isEmpty()) {
                    processing.set(true);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error processing message queue", e);
        }
    }
    
    private void processMessage(QueuedMessage queuedMessage) {
        String destination = queuedMessage.destination;
        Message message = queuedMessage.message;
        
        // Check if message is too old (timeout after 5 minutes)
        long queueTimeMs = System.currentTimeMillis() - queuedMessage.queuedTime;
        // Age counts from the first enqueue. A re-queued message keeps its original time, so
        // rate-limit waits use up the 300000 ms (five minute) budget.
        if (queueTimeMs > 300000) { // 5 minutes
            plugin.getLogger().warning("Message queued for too long, failing: " + destination);
            queuedMessage.future.complete(false);
            return;
        }
        
        // Check rate limiting
        if (!rateLimiter.tryAcquire(destination)) {
            // Rate limited, calculate proper backoff
            long backoffMs = rateLimiter.getTimeUntilNextAllowed(destination);
            
            // Don't backoff if it would exceed timeout
            if (backoffMs <= 0 || backoffMs >= 30000 || queueTimeMs + backoffMs >= 300000) { // 30 second max or timeout
                // This is reached when the backoff is zero or less, is 30 s or more, or would take
                // total age to five minutes. For example, a message queued 290 s ago with a 15 s
                // backoff reaches 305 s and fails.
                plugin.getLogger().warning("Rate limit backoff too long or message queued too long, failing: " + destination);
                queuedMessage.future.complete(false);
                return;
            }
            
            try {
                // Milliseconds become ticks at 50 ms each, so 1000 ms waits 20 ticks and anything
                // under 50 ms waits 0. The message rejoins at the tail, behind newer ones, and sets
                // the flag so the scheduled runs drain it.
                FoliaSupport.scheduleDelayed(plugin, () -> { messageQueue.offer(queuedMessage); processing.set(true); }, backoffMs / 50L);
            } catch (Throwable t) {
                // Fallback to Bukkit scheduler if FoliaSupport unavailable
                plugin.getLogger().fine("AsyncMessageQueueImpl: fallback scheduling delayed task: " + t.getMessage());
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> { messageQueue.offer(queuedMessage); processing.set(true); }, backoffMs / 50L);
            }
            return;
        }
        
        // Find appropriate backend (first one supporting the destination)
        Backend backend = findBackendForDestination(destination);
        if (backend == null) {
            plugin.getLogger().warning("No backend found for destination: " + destination);
            queuedMessage.future.complete(false);
            return;
        }
        
        // Send via backend asynchronously
        try {
            CompletableFuture<Boolean> backendFuture = backend.sendMessage(destination, message);
            
            // An exceptional backend result completes the caller's future with false rather than
            // failing it.
            backendFuture.whenComplete((success, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().warning("Failed to send message to " + destination + ": " + throwable.getMessage());
                    queuedMessage.future.complete(false);
                } else {
                    queuedMessage.future.complete(success);
                }
            });
            
        } catch (Exception e) {
            plugin.getLogger().warning("Exception sending message to " + destination + ": " + e.getMessage());
            queuedMessage.future.complete(false);
        }
    }
    
    /**
     * When several backends claim a destination, the earliest registered wins.
     */
    private Backend findBackendForDestination(String destination) {
        // Simple implementation: find first backend that supports the destination
        for (Backend backend : backends) {
            if (backend.getSupportedDestinations().contains(destination)) {
                return backend;
            }
        }
        return null;
    }
    
    /**
     * Internal class representing a queued message
     */
    private static class QueuedMessage {
        final String destination;
        final Message message;
        final CompletableFuture<Boolean> future;
        final long queuedTime;
        
        QueuedMessage(String destination, Message message, CompletableFuture<Boolean> future, long queuedTime) {
            this.destination = destination;
            this.message = message;
            this.future = future;
            this.queuedTime = queuedTime;
        }
    }
    
    /**
     * Get current queue size for monitoring.
     */
    public int getQueueSize() {
        return messageQueue.size();
    }
    
    /**
     * Get rate limit status for a destination.
     */
    public RateLimitStatus getRateLimitStatus(String destination) {
        return rateLimiter.getStatus(destination);
    }
    
    /**
     * Manually trigger immediate processing.
     */
    void triggerProcessing() {
        // This forces the flag on, so a drain runs even when skipScheduler is set. Each call
        // handles at most 10 messages.
        processing.set(true);
        processQueue();
    }
    
    /**
     * Enable or disable processing.
     */
    public void setProcessingEnabled(boolean enabled) {
        // Turning this off pauses draining without discarding queued messages. Unless
        // skipScheduler is set, a later send turns it back on.
        processing.set(enabled);
    }
}
