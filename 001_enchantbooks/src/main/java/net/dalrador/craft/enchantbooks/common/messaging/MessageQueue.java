package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Public message-queue API used by the plugin code.
 *
 * Callers should use the factory method `MessageQueue.create(plugin)` to
 * obtain an instance.
 */
public interface MessageQueue {

    /**
     * Sends a message asynchronously to the default destination.
     * 
     * @param message The message to send
     * @return CompletableFuture that completes with true if sent successfully, false otherwise
     */
    CompletableFuture<Boolean> sendMessage(Message message);
    
    /**
     * Sends a message asynchronously to a specific destination.
     * 
     * @param destination The destination identifier (e.g., "discord:general")
     * @param message The message to send
     * @return CompletableFuture that completes with true if sent successfully, false otherwise
     */
    CompletableFuture<Boolean> sendMessage(String destination, Message message);
    
    /**
     * Checks if the message queue is currently available and configured.
     * 
     * @return true if the queue can accept messages
     */
    boolean isEnabled();
    
    /**
     * Gets the list of supported destinations.
     * 
     * @return Set of available destination identifiers
     */
    Set<String> getSupportedDestinations();

    /**
     * Factory method to create a new MessageQueue instance.
     * 
     * @param plugin The Bukkit plugin (needed for scheduling)
     * @return New MessageQueue instance
     */
    static MessageQueue create(JavaPlugin plugin) {
        // Each call builds an independent queue. It has its own backends loaded from configuration
        // and its own repeating task, and shares nothing with other instances.
        return new AsyncMessageQueueImpl(plugin);
    }
}
