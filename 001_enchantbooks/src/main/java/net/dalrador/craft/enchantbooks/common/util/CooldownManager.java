package net.dalrador.craft.enchantbooks.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Centralized cooldown management for rate-limiting player actions.
 * Thread-safe implementation using ConcurrentHashMap.
 */
public final class CooldownManager {
    
    // Map: "playerUUID:action" -> lastUseTimestamp (milliseconds)
    private static final Map<String, Long> cooldowns = new ConcurrentHashMap<>();
    
    private CooldownManager() {
        // Utility class - no instantiation
    }
    
    /**
     * Check if a player is on cooldown for a specific action.
     *
     * @param player The player to check
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return true if the player is still on cooldown, false if they can proceed
     */
    public static boolean isOnCooldown(Player player, String action, long cooldownMs) {
        return isOnCooldown(player.getUniqueId(), action, cooldownMs);
    }
    
    /**
     * Check if a player (by UUID) is on cooldown for a specific action.
     *
     * @param playerId The player's UUID
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return true if on cooldown, false otherwise
     */
    public static boolean isOnCooldown(UUID playerId, String action, long cooldownMs) {
        String key = buildKey(playerId, action);
        Long lastUse = cooldowns.get(key);
        if (lastUse == null) {
            return false; // Never used, not on cooldown
        }
        // The comparison is strict. Set at 1000 with a cooldown of 500, the player is blocked at
        // 1499 and free at 1500. A cooldownMs of 0 or less never blocks.
        return (System.currentTimeMillis() - lastUse) < cooldownMs;
    }
    
    /**
     * Get remaining milliseconds until a player's cooldown expires.
     *
     * @param player The player to check
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return milliseconds remaining, or 0 if not on cooldown
     */
    public static long getRemainingMs(Player player, String action, long cooldownMs) {
        return getRemainingMs(player.getUniqueId(), action, cooldownMs);
    }
    
    /**
     * Get remaining milliseconds until a player's cooldown expires.
     *
     * @param playerId The player's UUID
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return milliseconds remaining, or 0 if not on cooldown
     */
    public static long getRemainingMs(UUID playerId, String action, long cooldownMs) {
        String key = buildKey(playerId, action);
        Long lastUse = cooldowns.get(key);
        if (lastUse == null) {
            return 0;
        }
        long elapsed = System.currentTimeMillis() - lastUse;
        // Example: set at 10000, cooldownMs 3000, now 11200 gives 1800. After expiry the result is
        // clamped to 0.
        return Math.max(0, cooldownMs - elapsed);
    }
    
    /**
     * Set a player's cooldown for a specific action to the current time.
     *
     * @param player The player
     * @param action The action identifier
     */
    public static void setCooldown(Player player, String action) {
        setCooldown(player.getUniqueId(), action);
    }
    
    /**
     * Set a player's cooldown for a specific action to the current time.
     *
     * @param playerId The player's UUID
     * @param action The action identifier
     */
    public static void setCooldown(UUID playerId, String action) {
        String key = buildKey(playerId, action);
        // This overwrites any earlier time and restarts the window. Entries never expire on their
        // own; they remain until a clear method removes them.
        cooldowns.put(key, System.currentTimeMillis());
    }
    
    /**
     * Try to use an action - returns true if allowed and sets cooldown,
     * returns false if still on cooldown.
     * Checks and sets in one call.
     *
     * @param player The player
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return true if action is allowed (and cooldown was set), false if on cooldown
     */
    public static boolean tryUse(Player player, String action, long cooldownMs) {
        return tryUse(player.getUniqueId(), action, cooldownMs);
    }
    
    /**
     * Try to use an action - returns true if allowed and sets cooldown,
     * returns false if still on cooldown.
     *
     * @param playerId The player's UUID
     * @param action The action identifier
     * @param cooldownMs The cooldown duration in milliseconds
     * @return true if action is allowed (and cooldown was set), false if on cooldown
     */
    public static boolean tryUse(UUID playerId, String action, long cooldownMs) {
        // A blocked call leaves the stored time alone, so repeated attempts do not extend the
        // wait.
        if (isOnCooldown(playerId, action, cooldownMs)) {
            return false;
        }
        setCooldown(playerId, action);
        return true;
    }
    
    /**
     * Clear all cooldowns for a player.
     *
     * @param player The player
     */
    public static void clearForPlayer(Player player) {
        clearForPlayer(player.getUniqueId());
    }
    
    /**
     * Clear all cooldowns for a player by UUID.
     *
     * @param playerId The player's UUID
     */
    public static void clearForPlayer(UUID playerId) {
        String prefix = playerId + ":";
        // The prefix holds the whole UUID plus the colon, so actions containing ':' still match
        // only this player's keys.
        cooldowns.keySet().removeIf(k -> k.startsWith(prefix));
    }
    
    /**
     * Clear a specific cooldown for a player.
     *
     * @param player The player
     * @param action The action identifier
     */
    public static void clearCooldown(Player player, String action) {
        clearCooldown(player.getUniqueId(), action);
    }
    
    /**
     * Clear a specific cooldown for a player.
     *
     * @param playerId The player's UUID
     * @param action The action identifier
     */
    public static void clearCooldown(UUID playerId, String action) {
        cooldowns.remove(buildKey(playerId, action));
    }
    
    /**
     * Remove all cooldowns.
     */
    public static void clearAll() {
        cooldowns.clear();
    }
    
    private static String buildKey(UUID playerId, String action) {
        // The key has the form "uuid:action". A null action produces "uuid:null", because string
        // concatenation renders null that way.
        return playerId + ":" + action;
    }
}
