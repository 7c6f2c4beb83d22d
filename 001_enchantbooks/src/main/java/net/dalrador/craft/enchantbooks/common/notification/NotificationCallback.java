package net.dalrador.craft.enchantbooks.common.notification;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Callback interface for notification delivery.
 *
 * <p>Implementations can respond to successful delivery of sticky notifications
 * to players (e.g., clearing chat state, sending follow-up messages).
 *
 * <p>The callback is invoked after the message is successfully displayed to the player.
 * If the notification expires before delivery, the callback is NOT invoked.
 */
public interface NotificationCallback {

    /**
     * No-op callback that does nothing.
     *
     * <p>Used as the default callback when no callback is provided.
     */
    NotificationCallback NOOP = (player, playerId, notification) -> {
        // Do nothing
    };

    /**
     * Called when a sticky notification is successfully delivered to a player.
     *
     * <p>This callback is invoked after the player receives the message.
     * Use this to clear any pending state (e.g., chat sessions, open anvils,
     * pending confirmations).
     *
     * @param player the player as a Bukkit object (for checking open anvils, etc.)
     * @param playerId the UUID of the player who received the notification
     * @param notification the StickyNotification that was delivered
     */
    void onNotificationDelivered(Player player, UUID playerId, StickyNotification notification);
}
