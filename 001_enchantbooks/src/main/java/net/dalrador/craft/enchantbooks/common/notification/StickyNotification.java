package net.dalrador.craft.enchantbooks.common.notification;

import java.util.UUID;

/**
 * Represents a notification message queued for later delivery to a player.
 *
 * <p>Immutable value object containing the resolved message content and metadata.
 * Used in {@link PlayerNotificationService} to queue notifications for offline players.
 *
 * <p>Each notification has:
 * <ul>
 *   <li>A unique ID
 *   <li>Already-resolved message content (with colors and placeholders applied)
 *   <li>Creation timestamp
 *   <li>Expiration timestamp (0 = never expires)
 * </ul>
 */
public final class StickyNotification {

    private final UUID id;
    private final String message;
    private final long createdAtMillis;
    private final long expiresAtMillis;

    public StickyNotification(UUID id, String message, long createdAtMillis, long expiresAtMillis) {
        this.id = id;
        this.message = message;
        this.createdAtMillis = createdAtMillis;
        this.expiresAtMillis = expiresAtMillis;
    }

    /**
     * Unique identifier for this notification.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Already-resolved message content ready for display to the player.
     * (Colors and placeholders already applied)
     */
    public String getMessage() {
        return message;
    }

    /**
     * Timestamp when this notification was created (milliseconds since epoch).
     */
    public long getCreatedAtMillis() {
        return createdAtMillis;
    }

    /**
     * Timestamp when this notification expires (milliseconds since epoch).
     * 0 means it never expires.
     */
    public long getExpiresAtMillis() {
        return expiresAtMillis;
    }

    /**
     * Check if this notification has expired.
     */
    public boolean isExpired() {
        // 0 is the sentinel written by notifyOnJoin for a ttl of zero or less.
        if (expiresAtMillis == 0) {
            return false; // Never expires
        }
        // This is a strict comparison, so a notification still counts as live in the exact
        // millisecond it expires.
        return System.currentTimeMillis() > expiresAtMillis;
    }

    /**
     * Check if this notification will never expire.
     */
    public boolean neverExpires() {
        return expiresAtMillis == 0;
    }

    @Override
    public String toString() {
        return "StickyNotification{" +
                "id=" + id +
                ", message='" + message + '\'' +
                ", createdAtMillis=" + createdAtMillis +
                ", expiresAtMillis=" + expiresAtMillis +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StickyNotification)) return false;
        StickyNotification that = (StickyNotification) o;
        // Identity is the id alone: two notifications with the same id but different text are
        // equal. The id must be non-null, or equals and hashCode throw.
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
