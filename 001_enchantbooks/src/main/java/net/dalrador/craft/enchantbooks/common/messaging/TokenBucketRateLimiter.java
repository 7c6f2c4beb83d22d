package net.dalrador.craft.enchantbooks.common.messaging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Token bucket algorithm implementation of RateLimiter.
 *
 * <p>Allows bursting: a player can use all available tokens immediately,
 * then tokens refill at a rate defined by the limit period.
 */
public class TokenBucketRateLimiter implements RateLimiter {

    private final ConcurrentMap<String, TokenBucket> buckets = new ConcurrentHashMap<>();
    private final long capacity;
    private final long refillRate;
    private final long refillPeriodMillis;
    private final TimeProvider timeProvider;

    /**
     * Create a token bucket rate limiter.
     *
     * @param capacity max tokens (allows burst)
     * @param refillRate tokens refilled per period
     * @param refillPeriodMillis period in milliseconds (e.g., 10000 for 10 seconds)
     */
    public TokenBucketRateLimiter(long capacity, long refillRate, long refillPeriodMillis) {
        this(capacity, refillRate, refillPeriodMillis, System::currentTimeMillis);
    }

    /**
     * Create a token bucket rate limiter with a custom time source.
     */
    TokenBucketRateLimiter(long capacity, long refillRate, long refillPeriodMillis, TimeProvider timeProvider) {
        // Clamping to at least 1 means refillPeriodMillis is never zero when it is used as a
        // divisor, and every bucket can hold and regain at least one token.
        this.capacity = Math.max(1, capacity);
        this.refillRate = Math.max(1, refillRate);
        this.refillPeriodMillis = Math.max(1, refillPeriodMillis);
        this.timeProvider = timeProvider;
    }

    @Override
    public boolean tryAcquire(String key) {
        // A key seen for the first time gets a full bucket, so it can burst up to capacity at
        // once.
        TokenBucket bucket = buckets.computeIfAbsent(key, k -> new TokenBucket());
        return bucket.tryConsume(1);
    }

    @Override
    public RateLimitStatus getStatus(String key) {
        // Status for an unseen key also creates a bucket, so it reports full capacity and not
        // limited.
        TokenBucket bucket = buckets.computeIfAbsent(key, k -> new TokenBucket());
        long currentTokens = bucket.getCurrentTokens();
        long nextRefill = bucket.getNextRefillTime();
        boolean limited = currentTokens <= 0;

        // Tokens never exceed capacity, so the int cast keeps the exact count while capacity fits
        // in an int.
        return new RateLimitStatus(limited, (int) currentTokens, nextRefill, "token bucket");
    }

    @Override
    public long getTimeUntilNextAllowed(String key) {
        // This uses get rather than computeIfAbsent, so an unknown key reports no wait and no
        // bucket is created.
        TokenBucket bucket = buckets.get(key);
        if (bucket == null) {
            return 0;
        }

        if (bucket.getCurrentTokens() > 0) {
            return 0;
        }

        long now = timeProvider.currentTimeMillis();
        long nextRefill = bucket.getNextRefillTime();
        return Math.max(0, nextRefill - now);
    }

    @Override
    public void reset(String key) {
        buckets.remove(key);
    }

    /**
     * Single token bucket for a player/scope.
     * Thread-safe via AtomicLong.
     */
    private class TokenBucket {
        private final AtomicLong tokens = new AtomicLong(capacity);
        private final AtomicLong lastRefillTime = new AtomicLong(timeProvider.currentTimeMillis());

        /**
         * Attempt to consume tokens.
         *
         * @param amount tokens to consume
         * @return true if allowed, false if not enough tokens
         */
        public boolean tryConsume(long amount) {
            refillIfNeeded();

            long currentTokens;
            // If another thread changes the count between the read and the set, the loop retries.
            // This way one token is never granted twice and the count never drops below zero.
            do {
                currentTokens = tokens.get();
                if (currentTokens < amount) {
                    return false;
                }
            } while (!tokens.compareAndSet(currentTokens, currentTokens - amount));

            return true;
        }

        /**
         * Get current token count.
         */
        public long getCurrentTokens() {
            refillIfNeeded();
            return tokens.get();
        }

        /**
         * Get when tokens will next be refilled.
         */
        public long getNextRefillTime() {
            return lastRefillTime.get() + refillPeriodMillis;
        }

        /**
         * Refill tokens if enough time has passed since last refill.
         */
        private void refillIfNeeded() {
            long now = timeProvider.currentTimeMillis();
            long lastRefill = lastRefillTime.get();
            long timeSinceLastRefill = now - lastRefill;

            if (timeSinceLastRefill >= refillPeriodMillis) {
                // Calculate how many periods have passed
                long periodsPassed = timeSinceLastRefill / refillPeriodMillis;
                // The refill time advances by whole periods, not to now, so partial progress
                // carries over. With a 10000 ms period, last refill 0 and now 25000: 2 periods
                // pass, last refill becomes 20000, and 5000 ms already count toward the next.
                long newLastRefill = lastRefill + (periodsPassed * refillPeriodMillis);

                // Only the thread that wins this swap adds tokens, so each elapsed period is
                // credited once.
                if (lastRefillTime.compareAndSet(lastRefill, newLastRefill)) {
                    long tokensToAdd = periodsPassed * refillRate;
                    // The cap means periods passed while the bucket is full add nothing.
                    tokens.updateAndGet(current -> Math.min(capacity, current + tokensToAdd));
                }
            }
        }
    }
}
