package net.dalrador.craft.enchantbooks.common.notification;

import java.util.List;
import java.util.UUID;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Service for storing and delivering sticky notifications to players.
 *
 * <p>When a player is offline, messages can be queued as sticky notifications
 * and delivered automatically when they next join the server.
 *
 * <p>Notifications are stored in persistent storage (DataManager) and survive
 * server restarts. Each player can have multiple pending notifications.
 *
 * <p>Example usage:
 * <pre>
 * PlayerNotificationService notifications = PlayerNotificationService.create(plugin);
 * 
 * // Queue a message for an offline player
 * notifications.notifyOnJoin(playerId, "§aPayment completed!", 0);
 * 
 * // Queue a message with expiration (7 days)
 * notifications.notifyOnJoin(playerId, "§eReminder: pending action", 86400000L * 7);
 * 
 * // Get pending notifications for a player
 * List<StickyNotification> pending = notifications.getPending(playerId);
 * 
 * // Clear pending notifications after delivery
 * notifications.clearPending(playerId);
 * </pre>
 */
public interface PlayerNotificationService {

    /**
     * Queue a notification message for a player.
     *
     * <p>The message will be sent to the player when they next join the server.
     *
     * <p>Messages are stored with a unique ID.
     *
     * @param playerId the target player's UUID
     * @param resolvedMessage the already-formatted message to send (with colors/placeholders applied)
     * @param ttlMillis time-to-live in milliseconds (0 = never expires)
     */
    void notifyOnJoin(UUID playerId, String resolvedMessage, long ttlMillis);

    /**
     * Retrieve all pending notifications for a player.
     *
     * <p>Returns a list of unclaimed notifications (queued but not yet displayed to the player).
     *
     * @param playerId the target player's UUID
     * @return list of pending notifications (empty if none), never null
     */
    List<StickyNotification> getPending(UUID playerId);

    /**
     * Clear all pending notifications for a player.
     *
     * <p>Call this after notifications have been successfully delivered to the player.
     * This removes them from persistent storage.
     *
     * @param playerId the target player's UUID
     */
    void clearPending(UUID playerId);

    /**
     * Set the delivery callback for this service.
     *
     * <p>The callback will be invoked when notifications are successfully delivered to players.
     * This allows higher layers to respond to delivery events (e.g., clearing chat state).
     *
     * @param callback the NotificationCallback implementation (null for no callback)
     */
    void setDeliveryCallback(NotificationCallback callback);

    /**
     * Get the current delivery callback.
     *
     * @return the NotificationCallback currently set, or the no-op callback if none is set
     */
    NotificationCallback getDeliveryCallback();

    /**
     * Shutdown the notification service.
     *
     * <p>Shuts down the underlying DataManager.
     */
    void shutdown();

    /**
     * Factory method to create a notification service.
     *
     * @param plugin the JavaPlugin instance
     * @return a new PlayerNotificationService instance
     */
    static PlayerNotificationService create(JavaPlugin plugin) {
        // Each call builds a new instance with its own DataManager over sticky_notifications.yml,
        // and registers one more join listener. Every registered instance delivers on join, so
        // create it once and keep it.
        return new PlayerNotificationServiceImpl(plugin);
    }
}
