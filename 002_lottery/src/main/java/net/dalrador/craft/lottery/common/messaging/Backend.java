package net.dalrador.craft.lottery.common.messaging;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Backend interface for actual message delivery.
 * Implementations handle specific transport mechanisms (e.g., Discord, HTTP, etc.).
 */
public interface Backend {
    
    /**
     * Get the name of this backend for identification.
     * 
     * @return Backend name
     */
    String getName();
    
    /**
     * Check if the backend is currently enabled and functional.
     * 
     * @return true if backend can send messages
     */
    boolean isEnabled();
    
    /**
     * Get the destinations that this backend supports.
     * 
     * @return Set of supported destination identifiers
     */
    Set<String> getSupportedDestinations();
    
    /**
     * Send a message to a specific destination.
     * 
     * @param destination The target destination
     * @param message The message to send
     * @return CompletableFuture that completes when the message is sent
     */
    CompletableFuture<Boolean> sendMessage(String destination, Message message);
    
    /**
     * Get current rate limit status for a destination.
     */
    RateLimitStatus getRateLimitStatus(String destination);
}
