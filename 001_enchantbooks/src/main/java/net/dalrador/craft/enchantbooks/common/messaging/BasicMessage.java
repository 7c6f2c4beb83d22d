package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.Collections;
import java.util.Map;

/**
 * Basic implementation of Message for simple text messages.
 * 
 * <p>This class provides a straightforward implementation of the Message interface
 * for text-based messages with optional metadata. It's suitable for most basic
 * messaging use cases but can be extended or replaced for more complex requirements.</p>
 * 
 * <p>The message type is always "text" and content is always a string
 * (null content becomes an empty string).</p>
 */
public class BasicMessage implements Message {
    
    private final String content;
    private final Map<String, Object> metadata;
    
    /**
     * Creates a new BasicMessage with the given content and no metadata.
     * 
     * @param content The message content (null becomes an empty string)
     */
    public BasicMessage(String content) {
        this(content, Collections.emptyMap());
    }
    
    /**
     * Creates a new BasicMessage with the given content and metadata.
     * 
     * @param content The message content (null becomes an empty string)
     * @param metadata Optional metadata for the message
     */
    public BasicMessage(String content, Map<String, Object> metadata) {
        // Null content is stored as "", so getContent and getText never return null.
        this.content = content != null ? content : "";
        // Map.copyOf throws NullPointerException for null keys or values. The stored copy is
        // immutable and unaffected by later changes to the caller's map.
        this.metadata = metadata != null ? Map.copyOf(metadata) : Collections.emptyMap();
    }
    
    @Override
    public Object getContent() {
        return content;
    }
    
    @Override
    public Map<String, Object> getMetadata() {
        return metadata;
    }
    
    /**
     * Gets the message type.
     * 
     * @return "text"
     */
    @Override
    public String getType() {
        // The type is always "text", whatever the content or metadata.
        return "text";
    }
    
    /**
     * Gets the message content as a String.
     * 
     * @return The message content
     */
    public String getText() {
        return content;
    }
}
