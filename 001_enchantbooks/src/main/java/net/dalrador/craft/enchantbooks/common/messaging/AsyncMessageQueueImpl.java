package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import net.dalrador.craft.enchantbooks.common.util.ConfigManager;
import net.dalrador.craft.enchantbooks.common.util.FoliaSupport;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Production implementation of the MessageQueue interface.
 * 
 * Uses the Bukkit scheduler when available and a RateLimiter
 * to defer messages when a destination is currently rate-limited.
 */
class AsyncMessageQueueImpl implements MessageQueue {
    
    private final JavaPlugin plugin;
    private final RateLimiter rateLimiter;
    private final Queue<QueuedMessage> messageQueue;
    private final List<Backend> backends;
    private final AtomicBoolean processing;
    private final int maxQueueSize;
    private final QueueOverflowPolicy overflowPolicy;
    // If true the constructor will not start the scheduled processing task.
    private final boolean skipScheduler;
    
    /**
     * Creates a new AsyncMessageQueueImpl instance.
     * 
     * @param plugin The Bukkit plugin instance for scheduling
     */
    AsyncMessageQueueImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        this.skipScheduler = false;
        // The limiter, queue size and overflow policy are fixed in this constructor rather than
        // read from MessageQueueConfig.
        this.rateLimiter = new TokenBucketRateLimiter(100, 10, 1000);
        this.messageQueue = new ConcurrentLinkedQueue<>();
        this.backends = new CopyOnWriteArrayList<>();
        this.processing = new AtomicBoolean(false);
        this.maxQueueSize = 1000; // Default max queue size
        this.overflowPolicy = QueueOverflowPolicy.REJECT_NEW; // Default policy
        
        // Backends are registered before the repeating task starts, so the first pass already sees
        // them.
        initializeBackends();
        startProcessing();
    }

    /**
     * Package-private constructor used by tests. When skipScheduler is true the
     * processing task is not scheduled automatically (tests will call triggerProcessing()).
     * Backends are not initialized from configuration here.
     */
    AsyncMessageQueueImpl(JavaPlugin plugin, boolean skipScheduler) {
        this.plugin = plugin;
        // This constructor registers no backends, so every message fails with "No backend found"
        // until registerBackend is called.
        this.skipScheduler = skipScheduler;
        this.rateLimiter = new TokenBucketRateLimiter(100, 10, 1000);
        this.messageQueue = new ConcurrentLinkedQueue<>();
        this.backends = new CopyOnWriteArrayList<>();
        this.processing = new AtomicBoolean(false);
        this.maxQueueSize = 1000;
        this.overflowPolicy = QueueOverflowPolicy.REJECT_NEW;
        // With skipScheduler true, neither the repeating task nor the inline pass in sendMessage
        // runs; only triggerProcessing drains the queue.
        if (!skipScheduler) {
            startProcessing();
        }
    }
    
    /**
     * Initializes message queue backends based on plugin configuration.
     */
    private void initializeBackends() {
        try {
            ConfigManager configManager = new ConfigManager(plugin);
            MessageQueueConfig config = new MessageQueueConfig(configManager);
            
            // Initialize Discord backend if enabled and webhook URLs are configured
            if (config.isDiscordBackendEnabled()) {
                Map<String, String> webhookUrls = config.getDiscordWebhookUrls();
                if (!webhookUrls.isEmpty()) {
                    DiscordWebhookBackend discordBackend = new DiscordWebhookBackend(webhookUrls);
                    registerBackend(discordBackend);
                }
            }
            
        } catch (Exception e) {
            // Any configuration failure is only logged; the queue still runs, with no backends.
            plugin.getLogger().warning("Failed to initialize message queue backends: " + e.getMessage());
        }
    }
    
    /**
     * Starts the message processing loop (compatible with Folia and Bukkit).
     */
    private void startProcessing() {
        // Route through FoliaSupport for consistent cross-runtime behavior.
        try {
            // The first run is after 1 tick, then every 2 ticks. Each run does nothing unless the
            // processing flag is set.
            FoliaSupport.scheduleRepeating(plugin, this::processQueue, 1L, 2L);
        } catch (Throwable t) {
            plugin.getLogger().warning("AsyncMessageQueueImpl: failed to schedule via FoliaSupport: " + t.getMessage());
            // Fallback to Bukkit scheduler if FoliaSupport fails
            plugin.getServer().getScheduler().runTaskTimer(plugin, this::processQueue, 1L, 2L);
        }
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(Message message) {
        // The literal "default" is matched exactly, so it resolves only if a backend lists
        // "default" itself.
        return sendMessage("default", message);
    }
    
    @Override
    public CompletableFuture<Boolean> sendMessage(String destination, Message message) {
        Objects.requireNonNull(message, "message cannot be null");
        Objects.requireNonNull(destination, "destination cannot be null");
        
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        
        // Check if queue is full
        if (messageQueue.size() >= maxQueueSize) {
            switch (overflowPolicy) {
                case REJECT_NEW:
                    // REJECT_NEW fails the future with an exception instead of completing it with
                    // false, so callers must handle both outcomes.
                    future.completeExceptionally(new IllegalStateException("Message queue is full"));
                    return future;
                case DROP_OLDEST:
                    // Remove oldest message to make room
                    QueuedMessage oldest = messageQueue.poll();
                    if (oldest != null) {
                        // Only the evicted message's caller sees false. The new message is still
                        // queued.
                        oldest.future.complete(false); // Mark as dropped
                    }
                    break;
                case DROP_NEWEST:
                    future.complete(false); // Drop this message
                    return future;
            }
        }
        
        // Add to queue
        messageQueue.offer(new QueuedMessage(destination, message, future, System.currentTimeMillis()));
        
        // Trigger processing if not already running. Tests may call this via triggerProcessing.
        if (!skipScheduler && processing.compareAndSet(false, true)) {
            // Process synchronously for immediate feedback in non-plugin usage
            processQueue();
        }
        
        // Only the sender that flips processing from false to true runs a pass inline, on its own
        // thread. This future may therefore already be complete here.
        return future;
    }
    
    @Override
    public boolean isEnabled() {
        // An empty backend list, or one where every backend is disabled, reports false.
        return !backends.isEmpty() && backends.stream().anyMatch(Backend::isEnabled);
    }
    
    @Override
    public Set<String> getSupportedDestinations() {
        // Destinations listed by several backends appear once.
        return backends.stream()
                .flatMap(backend -> backend.getSupportedDestinations().stream())
                .collect(Collectors.toSet());
    }
    
    /**
     * Registers a message queue backend.
     * 
     * @param backend The backend to register
     */
    public void registerBackend(Backend backend) {
        Objects.requireNonNull(backend, "backend cannot be null");
        // Registration order decides which backend handles a destination that more than one
        // backend lists.
        backends.add(backend);
    }
    
    /**
     * Unregisters a message queue backend.
     * 
     * @param backend The backend to unregister
     * @return true if the backend was found and removed
     */
    public boolean unregisterBackend(Backend backend) {
        // Removes the first element equal to backend. Returns false if none matched.
        return backends.remove(backend);
    }
    
    /**
     * Gets all registered backends.
     * 
     * @return List of registered backends
     */
    public List<Backend> getBackends() {
        // Returns a snapshot copy. Adding to it or removing from it does not change what is
        // registered.
        return new CopyOnWriteArrayList<>(backends);
    }
    
    /**
     * Processes the message queue in the background.
     */
    private void processQueue() {
        // The repeating task calls this every 2 ticks. The flag keeps it idle while nothing is
        // pending.
        if (!processing.get()) {
            return;
        }
        
        try {
            // Process up to 10 messages per tick to prevent blocking
            int processed = 0;
            QueuedMessage queuedMessage;
            
            // At most 10 messages per pass. Every 2 ticks at 20 ticks per second that is 100
            // messages per second, so a full queue of 1000 takes about 10 seconds.
            while (processed < 10 && (queuedMessage = messageQueue.poll()) != null) {
                processMessage(queuedMessage);
                processed++;
            }
            
            // The flag is cleared only once a pass leaves the queue empty. Otherwise it stays set
            // so the next scheduled pass continues.
            if (messageQueue.isEmpty()) {
                processing.set(false);
                // A message offered between the check and the clear found the flag still set.
                if (!messageQueue.isEmpty()) {
                    processing.set(true);
                }
            }
            
        } catch (Exception e) {
            // An exception ends the pass before the flag is cleared, so the remaining messages are
            // picked up on a later pass.
            plugin.getLogger().log(Level.WARNING, "Error processing message queue", e);
        }
    }
    
    /**
     * Processes a single queued message.
     * 
     * @param queuedMessage The message to process
     */
    private void processMessage(QueuedMessage queuedMessage) {
        String destination = queuedMessage.destination;
        Message message = queuedMessage.message;
        
        // Check if message has been queued too long (5 minutes max)
        long queueTimeMs = System.currentTimeMillis() - queuedMessage.queuedTime;
        // The age is measured from the first enqueue. A re-queued message keeps its original
        // queuedTime, so retries count against the same 300000 ms (5 minute) limit.
        if (queueTimeMs > 300000) {
            plugin.getLogger().warning("Message queued for too long, failing: " + destination);
            queuedMessage.future.complete(false);
            return;
        }
        
        // Check rate limiting
        if (!rateLimiter.tryAcquire(destination)) {
            // Re-queue the attempt with a small backoff. Prefer FoliaSupport when
            // available, but fall back to the plugin scheduler when FoliaSupport
            // cannot run.
            long backoffMs = rateLimiter.getTimeUntilNextAllowed(destination);
            
            // If the backoff is reasonable (less than 30 seconds), re-queue.
            // Otherwise, mark it as failed.
            if (backoffMs > 0 && backoffMs < 30000 && queueTimeMs + backoffMs < 300000) {
                // Requeue only if the wait is above 0 and under 30 s, and the message would still
                // be younger than 5 minutes. Dividing by 50 converts ms to ticks: 1200 ms gives 24
                // ticks, and anything under 50 ms gives 0.
                try {
                    FoliaSupport.scheduleDelayed(plugin, () -> {
                        // Put it back into the centralized queue rather than invoking
                        // processMessage directly, so the main queue loop manages retries. The
                        // flag is set again, since the pass may have emptied the queue meanwhile.
                        messageQueue.offer(queuedMessage);
                        processing.set(true);
                    }, backoffMs / 50L);
                } catch (Throwable t) {
                    // FoliaSupport failed. Fall back to the Bukkit scheduler as a best effort.
                    plugin.getLogger().fine("AsyncMessageQueueImpl: fallback scheduling delayed task: " + t.getMessage());
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        messageQueue.offer(queuedMessage);
                        processing.set(true);
                    }, backoffMs / 50L);
                }
                // Until the delayed task offers it back, the message is in neither the queue nor
                // getQueueSize, and its future stays pending.
                return;
            } else {
                // This also covers a denied permit with a reported wait of 0 ms.
                plugin.getLogger().warning("Rate limit backoff too long or message queued too long, failing: " + destination);
                queuedMessage.future.complete(false);
                return;
            }
        }
        
        // Find backend for this destination
        Backend backend = findBackendForDestination(destination);
        // Matching is by exact string. "discord:bugs" only finds a backend that lists exactly that
        // name.
        if (backend == null) {
            plugin.getLogger().warning("No backend found for destination: " + destination);
            queuedMessage.future.complete(false);
            return;
        }
        
        // Send message through backend
        try {
            CompletableFuture<Boolean> backendFuture = backend.sendMessage(destination, message);
            // The caller's future completes on whatever thread the backend uses, with the
            // backend's value unchanged.
            backendFuture.whenComplete((success, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().warning("Failed to send message to " + destination + ": " + throwable.getMessage());
                    queuedMessage.future.complete(false);
                } else {
                    queuedMessage.future.complete(success);
                }
            });
        } catch (Exception e) {
            // A backend that throws before returning a future still completes the caller with
            // false.
            plugin.getLogger().warning("Exception sending message to " + destination + ": " + e.getMessage());
            queuedMessage.future.complete(false);
        }
    }
    
    /**
     * Finds a backend that supports the given destination.
     * 
     * @param destination The destination to find a backend for
     * @return The backend, or null if none found
     */
    private Backend findBackendForDestination(String destination) {
        // The first registered backend that lists the destination wins.
        for (Backend backend : backends) {
            if (backend.getSupportedDestinations().contains(destination)) {
                return backend;
            }
        }
        return null;
    }
    
    /**
     * Internal class representing a queued message.
     */
    private static class QueuedMessage {
        /**
         * The same instance is re-offered on rate-limit retries, so destination, future and
         * queuedTime stay fixed across attempts.
         */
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
     * Gets the current queue size for monitoring.
     * 
     * @return Current number of queued messages
     */
    public int getQueueSize() {
        return messageQueue.size();
    }
    
    /**
     * Gets rate limit status for a destination.
     * 
     * @param destination The destination to check
     * @return Rate limit status
     */
    public RateLimitStatus getRateLimitStatus(String destination) {
        return rateLimiter.getStatus(destination);
    }

    /**
     * Manually trigger queue processing once. Package-private so tests can
     * synchronously process without relying on the Bukkit scheduler.
     */
    void triggerProcessing() {
        // Set processing flag and run one pass synchronously.
        processing.set(true);
        // This runs one pass of at most 10 messages, even when skipScheduler is true. The flag is
        // cleared only if the pass empties the queue.
        processQueue();
    }

    /**
     * Allow tests or callers to enable/disable processing explicitly.
     */
    public void setProcessingEnabled(boolean enabled) {
        // Disabling lasts only until the next sendMessage, whose compare-and-set turns processing
        // back on.
        processing.set(enabled);
    }
}
