package net.dalrador.craft.enchantbooks.common.messaging;

/**
 * Simple rate limiter interface used by the messaging subsystem.
 */
public interface RateLimiter {
    /**
     * Attempts to acquire a permit for the given destination.
     * @param destination Destination identifier (e.g., "discord:general")
     * @return true if allowed, false otherwise
     */
    boolean tryAcquire(String destination);

    /**
     * Returns the current rate limit status for a destination.
     */
    RateLimitStatus getStatus(String destination);

    /**
     * Returns the time in milliseconds until the next allowed call.
     * Returns 0 if allowed now.
     */
    long getTimeUntilNextAllowed(String destination);

    /**
     * Reset the limiter for the specified destination. Intended for tests.
     */
    void reset(String destination);
}
