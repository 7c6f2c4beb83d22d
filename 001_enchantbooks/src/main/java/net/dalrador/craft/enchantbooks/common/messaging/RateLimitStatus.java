package net.dalrador.craft.enchantbooks.common.messaging;

/**
 * Represents the current rate limiting status for a destination.
 */
public class RateLimitStatus {
    
    private final boolean limited;
    private final int remainingRequests;
    private final long resetTimeMillis;
    private final String limitType;
    
    /**
     * Creates a new RateLimitStatus.
     * 
     * @param limited Whether the destination is currently rate limited
     * @param remainingRequests Number of requests remaining before reset
     * @param resetTimeMillis Time in milliseconds when the limit resets
     * @param limitType Type of limit (e.g., "per-minute", "per-hour")
     */
    public RateLimitStatus(boolean limited, int remainingRequests, long resetTimeMillis, String limitType) {
        this.limited = limited;
        // Negative counts are stored as 0.
        this.remainingRequests = Math.max(0, remainingRequests);
        this.resetTimeMillis = resetTimeMillis;
        // A null type is stored as "unknown", so getLimitType never returns null.
        this.limitType = limitType != null ? limitType : "unknown";
    }
    
    /**
     * Creates a status for an unlimited destination.
     * 
     * @return RateLimitStatus indicating no limits
     */
    public static RateLimitStatus unlimited() {
        // A reset time of 0 here is not a real timestamp. Check isLimited before using
        // getResetTimeMillis.
        return new RateLimitStatus(false, Integer.MAX_VALUE, 0, "unlimited");
    }
    
    /**
     * Checks if the destination is currently rate limited.
     * 
     * @return true if rate limited
     */
    public boolean isLimited() {
        return limited;
    }
    
    /**
     * Gets the number of remaining requests before the limit is reached.
     * 
     * @return Remaining requests count
     */
    public int getRemainingRequests() {
        return remainingRequests;
    }
    
    /**
     * Gets the time when the rate limit resets.
     * 
     * @return Reset time in milliseconds since epoch
     */
    public long getResetTimeMillis() {
        return resetTimeMillis;
    }
    
    /**
     * Gets the type of rate limit.
     * 
     * @return Limit type description
     */
    public String getLimitType() {
        return limitType;
    }
    
    @Override
    public String toString() {
        // Any status that is not limited prints as unlimited, whatever its remaining count.
        if (!limited) {
            return "RateLimitStatus{unlimited}";
        }
        return "RateLimitStatus{limited=true, remaining=" + remainingRequests + ", reset=" + resetTimeMillis
                + ", type='" + limitType + "'}";
    }
}
