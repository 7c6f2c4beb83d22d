package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import java.util.UUID;

import net.dalrador.craft.enchantbooks.common.util.CooldownManager;
import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.w3c.dom.Element;

public class CooldownCondition implements Condition {
    private int ticks = 20; // 1 second default
    private String enchantmentKey;

    @Override
    public String getId() {
        return "cooldown";
    }

    @Override
    public void configure(Element config) {
        // A missing or non-numeric attribute keeps the previous value, 20 ticks by default.
        String ticksStr = config.getAttribute("ticks");
        if (ticksStr != null && !ticksStr.isEmpty()) {
            try {
                this.ticks = Integer.parseInt(ticksStr);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Sets the enchantment key for cooldown tracking.
     */
    public void setEnchantmentKey(String key) {
        this.enchantmentKey = key;
    }

    @Override
    public boolean test(ExecutionContext context) {
        // Convert ticks to milliseconds (20 ticks = 1 second = 1000ms)
        long cooldownMs = ticks * 50L;
        
        // Keyed by player and enchantmentKey. setEnchantmentKey has to run before this, or the key
        // passed is null.
        return CooldownManager.tryUse(context.getPlayer(), enchantmentKey, cooldownMs);
    }

    /**
     * Clears all cooldowns.
     * Delegates to centralized CooldownManager.
     */
    public static void clearAllCooldowns() {
        CooldownManager.clearAll();
    }

    /**
     * Clears cooldowns for a specific player.
     * Delegates to centralized CooldownManager.
     */
    public static void clearCooldownsForPlayer(UUID playerId) {
        CooldownManager.clearForPlayer(playerId);
    }
}
