package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.Map;

/**
 * Represents a message that can be sent through the message queue system.
 * 
 * <p>Messages can be any type of content and may include metadata such as
 * priority, routing information, or formatting options.</p>
 */
public interface Message {
    
    /**
     * Gets the content of this message.
     * 
     * @return The message content
     */
    Object getContent();
    
    /**
     * Gets optional metadata associated with this message.
     * 
     * @return Map of metadata key-value pairs, or empty map if no metadata
     */
    Map<String, Object> getMetadata();
    
    /**
     * Gets the message type identifier.
     * This is used for routing and formatting purposes.
     * 
     * @return The message type (e.g., "text", "embed", "notification")
     */
    String getType();
}
