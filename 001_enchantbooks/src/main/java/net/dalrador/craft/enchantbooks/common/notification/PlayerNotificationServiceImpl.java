/*
 * Keeps a per-player queue of pre-formatted messages in a DataManager file and shows them when
 * that player joins. Each queue is stored under a key made of a fixed prefix plus the player UUID,
 * as a list of maps. notifyOnJoin loads the list through getPending, trims the message, caps the
 * list size, appends one entry and writes the whole list back through saveNotifications. The join
 * listener registered in the constructor sends each unexpired entry, runs the shared delivery
 * callback, then clears the key, so expired entries are dropped along with delivered ones.
 */
package net.dalrador.craft.enchantbooks.common.notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.dalrador.craft.enchantbooks.common.util.DataManager;
import net.dalrador.craft.enchantbooks.common.util.MessageManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Default implementation of PlayerNotificationService.
 *
 * <p>Stores notifications in a DataManager instance (persistent storage).
 * Delivers notifications to players on join via PlayerJoinEvent listener.
 */
class PlayerNotificationServiceImpl implements PlayerNotificationService {

    /**
     * When the loaded list already holds this many entries, index 0 (the earliest appended) is
     * removed before the new one is added, so a full list of 50 stays at 50.
     */
    private static final int DEFAULT_MAX_MESSAGES_PER_PLAYER = 50;
    /**
     * Measured in chars of the already-resolved text, so a 600-char message keeps only chars 0 to
     * 511.
     */
    private static final int DEFAULT_MAX_MESSAGE_LENGTH = 512;
    private static final String DATA_KEY_PREFIX = "sticky_notifications.";

    private final JavaPlugin plugin;
    private final DataManager dataManager;
    /**
     * Read again for every delivered message, so a callback set after construction applies to
     * later joins; the setter keeps it non-null.
     */
    private NotificationCallback deliveryCallback;

    PlayerNotificationServiceImpl(JavaPlugin plugin) {
        this.plugin = plugin;
        // The listener is registered here, so joins are handled as soon as the service exists,
        // with no separate start call.
        this.dataManager = new DataManager(plugin, "sticky_notifications.yml");
        this.deliveryCallback = NotificationCallback.NOOP;
        
        // Register join listener to deliver pending messages
        plugin.getServer().getPluginManager().registerEvents(new JoinListener(), plugin);
    }

    @Override
    public void notifyOnJoin(UUID playerId, String resolvedMessage, long ttlMillis) {
        if (playerId == null || resolvedMessage == null) {
            return;
        }

        if (resolvedMessage.length() > DEFAULT_MAX_MESSAGE_LENGTH) {
            plugin.getLogger().warning("Notification message exceeds max length (" + 
                DEFAULT_MAX_MESSAGE_LENGTH + "), truncating");
            resolvedMessage = resolvedMessage.substring(0, DEFAULT_MAX_MESSAGE_LENGTH);
        }

        // Produces keys such as sticky_notifications. followed by the UUID string, one key per
        // player.
        String dataKey = DATA_KEY_PREFIX + playerId;
        // getPending returns a new mutable ArrayList, so removing and appending here is allowed;
        // entries it could not parse are missing from it and vanish from storage on save.
        List<StickyNotification> notifications = getPending(playerId);
        
        // Check max per player
        if (notifications.size() >= DEFAULT_MAX_MESSAGES_PER_PLAYER) {
            plugin.getLogger().warning("Player " + playerId + " has reached max pending notifications (" + 
                DEFAULT_MAX_MESSAGES_PER_PLAYER + "), dropping oldest");
            if (!notifications.isEmpty()) {
                notifications.remove(0); // Remove oldest
            }
        }

        // Zero or negative TTL stores 0, meaning never expires; a TTL of 604800000 at time T
        // stores T + 604800000. createdAt reads the clock separately, so it can be a few millis
        // later.
        long expiresAt = ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0;
        StickyNotification notification = new StickyNotification(
            UUID.randomUUID(),
            resolvedMessage,
            System.currentTimeMillis(),
            expiresAt
        );

        notifications.add(notification);
        
        // Store as serialized format (List of Maps)
        saveNotifications(dataKey, notifications);
    }

    @Override
    public List<StickyNotification> getPending(UUID playerId) {
        if (playerId == null) {
            return new ArrayList<>();
        }

        String dataKey = DATA_KEY_PREFIX + playerId;
        List<StickyNotification> notifications = new ArrayList<>();

        // A missing key, or a value that is not a List, gives an empty list rather than an error.
        Object stored = dataManager.get(dataKey);
        if (stored == null) {
            return notifications;
        }

        if (!(stored instanceof List)) {
            return notifications;
        }

        List<?> list = (List<?>) stored;
        for (Object item : list) {
            if (!(item instanceof Map)) {
                continue;
            }

            try {
                Map<?, ?> map = (Map<?, ?>) item;
                // A missing or wrongly typed field throws inside the try, so only that entry is
                // logged and skipped. The timestamps are cast to Number so any numeric type the
                // store returns is accepted.
                UUID id = UUID.fromString((String) map.get("id"));
                String message = (String) map.get("message");
                long createdAt = ((Number) map.get("createdAtMillis")).longValue();
                long expiresAt = ((Number) map.get("expiresAtMillis")).longValue();

                StickyNotification notification = new StickyNotification(id, message, createdAt, expiresAt);
                notifications.add(notification);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to deserialize notification: " + e.getMessage());
            }
        }

        return notifications;
    }

    @Override
    public void clearPending(UUID playerId) {
        if (playerId == null) {
            return;
        }

        String dataKey = DATA_KEY_PREFIX + playerId;
        // After this, getPending finds no list under the key and returns an empty list.
        dataManager.set(dataKey, null);
    }

    @Override
    public void setDeliveryCallback(NotificationCallback callback) {
        // Null is turned into NOOP, so the join listener can call the callback without a null
        // check.
        if (callback == null) {
            this.deliveryCallback = NotificationCallback.NOOP;
        } else {
            this.deliveryCallback = callback;
        }
    }

    @Override
    public NotificationCallback getDeliveryCallback() {
        return deliveryCallback;
    }

    @Override
    public void shutdown() {
        dataManager.shutdown();
    }

    /**
     * Save notifications list to data storage.
     */
    private void saveNotifications(String dataKey, List<StickyNotification> notifications) {
        List<Map<String, Object>> serialized = new ArrayList<>();
        for (StickyNotification n : notifications) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", n.getId().toString());
            map.put("message", n.getMessage());
            map.put("createdAtMillis", n.getCreatedAtMillis());
            map.put("expiresAtMillis", n.getExpiresAtMillis());
            serialized.add(map);
        }
        // An empty list is written as null, leaving the store in the same state as clearPending.
        dataManager.set(dataKey, serialized.isEmpty() ? null : serialized);
    }

    /**
     * Listens for player joins to deliver pending notifications.
     */
    private class JoinListener implements Listener {
        @EventHandler
        public void onPlayerJoin(PlayerJoinEvent event) {
            Player player = event.getPlayer();
            UUID playerId = player.getUniqueId();

            List<StickyNotification> pending = getPending(playerId);
            if (pending.isEmpty()) {
                return;
            }

            // Deliver all non-expired notifications
            List<StickyNotification> toDeliver = pending.stream()
                .filter(n -> !n.isExpired())
                .collect(Collectors.toList());

            // Each message has its own try, so one failed send does not stop the rest. The queue
            // is cleared after the loop whatever happened, so failed sends are not tried again.
            for (StickyNotification notification : toDeliver) {
                try {
                    MessageManager.sendFormatted(player, notification.getMessage());
                    
                    // Invoke callback after successful delivery
                    try {
                        // Runs only once sendFormatted has returned without throwing. Its own try
                        // keeps a callback error from being logged as a delivery failure.
                        deliveryCallback.onNotificationDelivered(player, playerId, notification);
                    } catch (Exception callbackError) {
                        // Log callback error but don't re-try/fail the whole notification
                        plugin.getLogger().warning("Delivery callback failed for notification " + 
                            notification.getId() + " to " + player.getName() + ": " + callbackError.getMessage());
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to deliver notification to " + player.getName() + ": " + e.getMessage());
                }
            }

            // Clear queue after delivering
            clearPending(playerId);
        }
    }
}
