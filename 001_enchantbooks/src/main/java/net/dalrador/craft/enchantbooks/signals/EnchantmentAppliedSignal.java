/*
 * Immutable payload for an anvil applying an enchantment book: the player's UUID goes to the
 * Signal constructor, and the key, display name, level and the Material of the enchanted item are
 * set once and read through getters. Refused anvil uses publish nothing in the tests.
 */
package net.dalrador.craft.enchantbooks.signals;

import java.util.UUID;

import net.dalrador.craft.enchantbooks.common.signal.Signal;

import org.bukkit.Material;

/**
 * Published when an anvil applies an enchantment book to an item.
 */
public class EnchantmentAppliedSignal extends Signal {
    private final String enchantmentKey;
    private final String displayName;
    private final int level;
    private final Material itemType;

    public EnchantmentAppliedSignal(UUID player, String enchantmentKey, String displayName, int level, Material itemType) {
        super(player);
        this.enchantmentKey = enchantmentKey;
        this.displayName = displayName;
        this.level = level;
        this.itemType = itemType;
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

    public Material getItemType() {
        return itemType;
    }
}
