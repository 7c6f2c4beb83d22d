package net.dalrador.craft.lottery.common.util;

import java.util.Map;
import java.util.UUID;

import net.dalrador.craft.lottery.common.notification.PlayerNotificationService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Helper to centralize "send or persist" notification logic.
 * If the target player is online this sends a formatted message immediately.
 * Otherwise it persists a notification for offline delivery via {@link net.dalrador.craft.lottery.common.notification.PlayerNotificationService}.
 */
public final class NotificationUtils {

    /**
     * This class holds static helpers only and is not meant to be instantiated.
     */
    private NotificationUtils() {}

    /**
     * Send a message either directly or ask the notification service to persist it.
     *
     * @param plugin JavaPlugin instance required for creating the notification service (can be null if service provided)
     * @param player online player (nullable) -- when provided the message will be sent directly if online
     * @param playerId player's UUID used when persisting notifications (nullable when player available)
     * @param template message template using {placeholder} syntax
     * @param placeholders map of placeholder keys -> values
     * @param ttlMillis TTL for persisted notifications
     */
    public static void sendOrNotify(JavaPlugin plugin, Player player, UUID playerId, String template, Map<String, String> placeholders, long ttlMillis) {
        // A null service means the persist path builds a new PlayerNotificationService from the
        // plugin on every offline call.
        sendOrNotify(null, plugin, player, playerId, template, placeholders, ttlMillis);
    }

    // Allows reusing an existing PlayerNotificationService instance.
    public static void sendOrNotify(PlayerNotificationService service, JavaPlugin plugin, Player player, UUID playerId, String template, Map<String, String> placeholders, long ttlMillis) {
        if (template == null) return;

        // Placeholders are filled in before delivery is decided, so both paths carry the same
        // text.
        String resolved = resolvePlaceholders(template, placeholders);

        // Resolve online player (prefer provided Player instance)
        Player target = player;
        // A given Player is used as is. The UUID lookup runs only when no Player was passed, and a
        // lookup that throws counts as offline.
        if (target == null && playerId != null && plugin != null) {
            try {
                target = plugin.getServer().getPlayer(playerId);
            } catch (Exception ignored) {}
        }

        // An online player gets the message directly, and nothing is persisted.
        if (target != null && target.isOnline()) {
            MessageManager.sendFormatted(target, resolved);
            return;
        }

        // Persist otherwise (use existing service when provided). A Player that was given but is
        // offline supplies the UUID when none was passed.
        if (playerId == null && player != null) playerId = player.getUniqueId();
        if (playerId == null) {
            // Persisting needs the UUID.
            if (plugin != null) plugin.getLogger().warning("Attempted to persist notification but no playerId provided: " + resolved);
            return;
        }

        if (service != null) {
            service.notifyOnJoin(playerId, resolved, ttlMillis);
            return;
        }

        // With neither a service nor a plugin, the message is dropped without a log entry.
        if (plugin != null) {
            PlayerNotificationService.create(plugin).notifyOnJoin(playerId, resolved, ttlMillis);
        }
    }

    private static String resolvePlaceholders(String template, Map<String, String> placeholders) {
        // Each "{key}" is replaced by its value, with null giving "". For example, "{player} won
        // {amount}" with player=Alex and amount=50 gives "Alex won 50". Entries are applied in map
        // order, so a value containing a token may be replaced again by a later entry.
        if (placeholders == null || placeholders.isEmpty()) return template;
        String out = template;
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            String token = "{" + e.getKey() + "}";
            String value = e.getValue() == null ? "" : e.getValue();
            out = out.replace(token, value);
        }
        return out;
    }
}
