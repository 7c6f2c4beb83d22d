package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.HashSet;
import java.util.Set;

import net.dalrador.craft.enchantbooks.common.util.ItemUtils;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Represents which items can have this enchantment applied.
 */
public class ItemApplicability {

    private final Set<String> itemGroups;
    private final Set<Material> materials;
    private final Set<String> patterns;

    public ItemApplicability() {
        this.itemGroups = new HashSet<>();
        this.materials = new HashSet<>();
        this.patterns = new HashSet<>();
    }

    /**
     * Add an item group (e.g., "weapons", "tools", "armor", "any").
     */
    public void addItemGroup(String group) {
        // Lowercasing lets "Weapons" or "ARMOR" hit the lowercase cases in matchesGroup.
        itemGroups.add(group.toLowerCase());
    }

    /**
     * Add a specific material.
     */
    public void addMaterial(Material material) {
        materials.add(material);
    }

    /**
     * Add a pattern to match materials (e.g., "*_SWORD", "DIAMOND_*").
     */
    public void addPattern(String patternStr) {
        // Stored as given; ItemUtils.matchesPattern interprets it on every check.
        patterns.add(patternStr);
    }

    /**
     * Check if this enchantment can be applied to the given item.
     *
     * @param item The item to check
     * @return true if the enchantment can be applied, false otherwise
     */
    public boolean canApplyTo(ItemStack item) {
        // A null item is refused even when no restriction is defined.
        if (item == null) {
            return false;
        }

        Material material = item.getType();

        // Check item groups
        for (String group : itemGroups) {
            if (matchesGroup(material, group)) {
                return true;
            }
        }

        // Check specific materials
        if (materials.contains(material)) {
            return true;
        }

        // Check patterns
        for (String pattern : patterns) {
            if (ItemUtils.matchesPattern(material, pattern)) {
                return true;
            }
        }

        // If no restrictions defined, allow any item
        return itemGroups.isEmpty() && materials.isEmpty() && patterns.isEmpty();
    }

    private boolean matchesGroup(Material material, String group) {
        return switch (group) {
            case "weapons" -> ItemUtils.isWeapon(material);
            case "tools" -> ItemUtils.isTool(material);
            case "armor" -> ItemUtils.isArmor(material);
            case "any" -> true;
            // An unrecognized group name matches nothing, without an error.
            default -> false;
        };
    }
}
