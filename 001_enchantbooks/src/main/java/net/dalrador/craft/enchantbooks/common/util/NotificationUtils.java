package net.dalrador.craft.enchantbooks.common.util;

import java.util.Map;
import java.util.UUID;

import net.dalrador.craft.enchantbooks.common.notification.PlayerNotificationService;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Helpers to send messages to players or store them in a PlayerNotificationService
 * when the player is offline.
 * Preferred usages:
 * - NotificationUtils.sendOrNotify(plugin, player, playerId, template, placeholders, ttlMillis)
 * - NotificationUtils.sendOrNotify(notificationService, plugin, null, playerId, template, null, ttlMillis)
 * Where `playerId` may be null and `notificationService` may be null. If a PlayerNotificationService is not provided,
 * NotificationUtils.sendOrNotify(...) will use PlayerNotificationService.create(plugin) to persist
 * the notification.
 */
public final class NotificationUtils {
    private NotificationUtils() {}

    /**
     * Send `template` to the provided online `player` if present. If `player` is null but `playerId` is provided,
     * attempt to resolve an online player; if that resolution fails, persist via a PlayerNotificationService.
     *
     * This overload will use a service obtained via PlayerNotificationService.create(plugin).
     */
    public static void sendOrNotify(JavaPlugin plugin, Player player, UUID playerId, String template, Map<String,String> placeholders, long ttlMillis) {
        sendOrNotify(null, plugin, player, playerId, template, placeholders, ttlMillis);
    }

    /**
     * Send `template` to the provided online `player` if present. If `player` is null but `playerId` is provided,
     * attempt to resolve an online player via `plugin`; if that resolution fails, persist using `notificationService`.
     * If `notificationService` is null, PlayerNotificationService.create(plugin) will be used.
     */
    public static void sendOrNotify(PlayerNotificationService notificationService, JavaPlugin plugin, Player player, UUID playerId, String template, Map<String,String> placeholders, long ttlMillis) {
        // A null template means there is nothing to deliver or store, so the method returns
        // without logging.
        if (template == null) return;
        // Placeholders are filled once, before the online/offline decision, so the chat message
        // and the stored notification carry the same text.
        String resolved = resolvePlaceholders(template, placeholders);

        Player target = player;
        if (target == null && playerId != null && plugin != null) {
            try {
                // Any failure during the lookup is swallowed. The target stays null and the flow
                // falls through to persisting.
                target = plugin.getServer().getPlayer(playerId);
            } catch (Exception ignored) {}
        }

        // A player passed in directly who has since gone offline is handled like an unresolved
        // one. The message goes to storage under playerId, or the player's own UUID when it is
        // not set.
        if (target != null && target.isOnline()) {
            MessageManager.sendFormatted(target, resolved);
            return;
        }

        // Persist for later delivery; prefer provided notificationService, otherwise create one via plugin
        if (playerId == null && player != null) playerId = player.getUniqueId();
        if (playerId == null) {
            // Without an id there is no one to store for. The message is only logged, and only
            // when a plugin is available.
            if (plugin != null) {
                plugin.getLogger().warning("Attempted to persist notification but no playerId provided: " + resolved);
            }
            return;
        }

        if (notificationService != null) {
            notificationService.notifyOnJoin(playerId, resolved, ttlMillis);
        } else if (plugin != null) {
            // A new service is created on every call here. If both the service and the plugin are
            // null, the message is dropped.
            PlayerNotificationService.create(plugin).notifyOnJoin(playerId, resolved, ttlMillis);
        }
    }

    /**
     * Tokens take the form "{key}" and a null value becomes empty. Example: "{count} books" with
     * count=3 gives "3 books". Replacements run in the map's iteration order.
     */
    private static String resolvePlaceholders(String template, Map<String,String> placeholders) {
        if (placeholders == null || placeholders.isEmpty()) return template;
        String out = template;
        for (Map.Entry<String,String> e : placeholders.entrySet()) {
            String token = "{" + e.getKey() + "}";
            String value = e.getValue() == null ? "" : e.getValue();
            out = out.replace(token, value);
        }
        return out;
    }
}
