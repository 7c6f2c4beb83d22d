/*
 * Immutable payload for a crafted enchantment book: the player's UUID goes to the Signal
 * constructor, and the key, display name and level are set once and exposed only through getters.
 * In the tests, crafting the lifesteal book publishes one of these with level 1.
 */
package net.dalrador.craft.enchantbooks.signals;

import java.util.UUID;

import net.dalrador.craft.enchantbooks.common.signal.Signal;

/**
 * Published when a player crafts an enchantment book.
 */
public class EnchantBookCraftedSignal extends Signal {
    private final String enchantmentKey;
    private final String displayName;
    private final int level;

    public EnchantBookCraftedSignal(UUID player, String enchantmentKey, String displayName, int level) {
        super(player);
        this.enchantmentKey = enchantmentKey;
        this.displayName = displayName;
        this.level = level;
    }

    public String getEnchantmentKey() {
        return enchantmentKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getLevel() {
        return level;
    }
}
