package net.dalrador.craft.enchantbooks.common.messaging;

/**
 * Defines the behavior when the message queue reaches its maximum capacity.
 */
public enum QueueOverflowPolicy {
    /**
     * Reject new messages when the queue is full.
     * The send operation will complete exceptionally with an IllegalStateException.
     */
    REJECT_NEW,
    
    /**
     * Remove the oldest message from the queue to make room for the new one.
     * The old message's future will be completed with false.
     */
    DROP_OLDEST,
    
    /**
     * Drop the newest message (the one being sent).
     * The send operation will complete successfully but return false.
     */
    DROP_NEWEST
}
