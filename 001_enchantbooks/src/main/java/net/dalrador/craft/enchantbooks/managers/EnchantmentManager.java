package net.dalrador.craft.enchantbooks.managers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import net.dalrador.craft.enchantbooks.common.util.PersistentDataUtils;
import net.dalrador.craft.enchantbooks.common.util.RomanNumeralUtils;
import net.dalrador.craft.enchantbooks.enchantments.Enchantment;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registry of enchantments by key. The level on an item is stored as an int in its persistent data
 * under "<key>_level" in this plugin's namespace. Lore is display only and is never read back.
 */
public class EnchantmentManager {

    private final JavaPlugin plugin;
    private final Map<String, Enchantment> enchantments;

    /**
     * The plugin supplies the namespace for every level key.
     */
    public EnchantmentManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.enchantments = new HashMap<>();
    }

    /**
     * Registers an enchantment that has already been fully configured.
     * This is the primary method for adding enchantments - they should be fully
     * built (including conflicts, tools, max levels) before registration.
     *
     * @param enchantment The fully configured enchantment to register
     */
    public void registerEnchantment(Enchantment enchantment) {
        // Only register if not already present (add-only, no replacement)
        enchantments.putIfAbsent(enchantment.getKey(), enchantment);
    }

    /**
     * Gets an enchantment by its key.
     *
     * @param key The enchantment key
     * @return Optional containing the enchantment if found
     */
    public Optional<Enchantment> getEnchantment(String key) {
        // An unknown key gives an empty Optional.
        return Optional.ofNullable(enchantments.get(key));
    }

    /**
     * Gets all registered enchantments.
     *
     * @return Map of enchantment keys to enchantment objects
     */
    public Map<String, Enchantment> getAllEnchantments() {
        // Returns a copy, so callers cannot change the registry and may iterate while it changes.
        return new HashMap<>(enchantments);
    }

    /**
     * Gets the level of an enchantment on an item.
     *
     * @param item The item to check
     * @param enchantmentKey The enchantment key
     * @return The enchantment level, or 0 if not present
     */
    public int getEnchantmentLevel(ItemStack item, String enchantmentKey) {
        // Items without meta report 0. All callers treat 0 or less as "not present".
        if (item == null || !item.hasItemMeta()) {
            return 0;
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // For example, key "frost" becomes "frost_level". NamespacedKey rejects characters outside
        // lowercase letters, digits and "._-/" with IllegalArgumentException.
        NamespacedKey key = new NamespacedKey(plugin, enchantmentKey + "_level");

        return PersistentDataUtils.getInt(container, key, 0);
    }

    /**
     * Applies an enchantment to an item at a specific level.
     *
     * @param item The item to enchant
     * @param enchantment The enchantment to apply
     * @param level The level to apply
     * @return true if the enchantment was successfully applied
     */
    public boolean applyEnchantment(ItemStack item, Enchantment enchantment, int level) {
        // Levels outside 1..maxLevel are rejected before the item is touched.
        if (item == null || level < 1 || level > enchantment.getMaxLevel()) {
            return false;
        }

        if (!enchantment.canApplyTo(item)) {
            return false;
        }

        // getItemMeta returns a copy, so nothing below takes effect until setItemMeta.
        ItemMeta meta = item.getItemMeta();

        // Store enchantment level in persistent data
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, enchantment.getKey() + "_level");
        // Overwrites any level already stored for this key.
        PersistentDataUtils.setInt(container, key, level);

        // Update lore to show enchantment
        List<String> lore = meta.getLore();
        if (lore == null) {
            lore = new ArrayList<>();
        }

        // Remove existing enchantment display if present: its own line, the name with an optional level
        lore.removeIf(line -> isLoreLineOf(line, enchantment));

        // Add enchantment to lore
        String levelText = level > 1 ? " " + RomanNumeralUtils.levelToRomanSafe(
                level, String.valueOf(level)) : "";
        // Level 1 shows the name alone, and level 3 shows "Name III". The plain number is passed
        // as the fallback for the numeral.
        lore.add("§7" + enchantment.getDisplayName() + levelText);

        meta.setLore(lore);

        // Note: No vanilla enchantment glow - this is a custom enchantment plugin!

        item.setItemMeta(meta);
        return true;
    }

    /**
     * Removes an enchantment from an item.
     *
     * @param item The item to modify
     * @param enchantmentKey The enchantment key to remove
     * @return true if the enchantment was removed
     */
    public boolean removeEnchantment(ItemStack item, String enchantmentKey) {
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        NamespacedKey key = new NamespacedKey(plugin, enchantmentKey + "_level");

        // Returns false, leaving the item untouched, when this key has no stored level.
        if (!PersistentDataUtils.hasInt(container, key)) {
            return false;
        }

        // Remove persistent data
        PersistentDataUtils.remove(container, key);

        // Remove from lore
        List<String> lore = meta.getLore();
        if (lore != null) {
            // If the key is no longer registered, the stored level is removed but the lore line
            // stays, since its display name is unknown.
            Optional<Enchantment> enchantment = getEnchantment(enchantmentKey);
            if (enchantment.isPresent()) {
                lore.removeIf(line -> isLoreLineOf(line, enchantment.get()));
                meta.setLore(lore);
            }
        }

        // Required even when only the data changed, because the meta is a copy.
        item.setItemMeta(meta);
        return true;
    }

    /** Whether the lore line is the one applyEnchantment writes: "§7Name", or "§7Name" and a level. */
    private boolean isLoreLineOf(String line, Enchantment enchantment) {
        return line.matches(Pattern.quote("§7" + enchantment.getDisplayName()) + "( [IVXLCDM]+| \\d+)?");
    }

    /**
     * Checks if an enchantment with the given key is registered.
     *
     * @param key The enchantment key to check
     * @return true if the enchantment is registered
     */
    public boolean hasEnchantment(String key) {
        return enchantments.containsKey(key);
    }

    /**
     * Gets a set of all enchantment keys.
     *
     * @return Set of all enchantment keys
     */
    public Set<String> getAllEnchantmentKeys() {
        return new HashSet<>(enchantments.keySet());
    }

    /**
     * Gets the formatted display name for an enchantment with optional level suffix.
     * Automatically adds aqua color formatting.
     *
     * @param key The enchantment key
     * @param level The level to display (appended as Roman numeral if > 1)
     * @return The formatted display name, or null if enchantment not found
     */
    public String getEnchantmentDisplayName(String key, int level) {
        // Uses aqua (§b), with a numeral only above level 1. Returns null for an unknown key.
        return getEnchantment(key)
            .map(enchantment -> "§b" + enchantment.getDisplayName() + 
                 (level > 1 ? " " + RomanNumeralUtils.levelToRomanSafe(level, String.valueOf(level)) : ""))
            .orElse(null);
    }

    /**
     * Gets the description for an enchantment.
     *
     * @param key The enchantment key
     * @return The description, or null if not found
     */
    public String getEnchantmentDescription(String key) {
        return getEnchantment(key)
            .map(Enchantment::getDescription)
            .orElse(null);
    }

    /**
     * Convenience method to apply an enchantment by key instead of object.
     *
     * @param item The item to enchant
     * @param enchantmentKey The enchantment key
     * @param level The enchantment level
     * @return true if successfully applied
     */
    public boolean applyEnchantmentToItem(ItemStack item, String enchantmentKey, int level) {
        return getEnchantment(enchantmentKey)
            .map(enchantment -> applyEnchantment(item, enchantment, level))
            .orElse(false);
    }

    /**
     * Checks if an item has any conflicting enchantments in the same category.
     *
     * @param item The item to check
     * @param category The enchantment category to check for conflicts
     * @return The enchantment key of the conflicting enchantment, or null if no conflict
     */
    public String getConflictingEnchantmentByCategory(ItemStack item, String category) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        // Every registered key is read from the item, so the cost grows with the registry. When
        // several enchantments conflict, the one returned depends on HashSet order.
        for (String enchantmentKey : getAllEnchantmentKeys()) {
            int level = getEnchantmentLevel(item, enchantmentKey);
            if (level > 0) {
                Optional<Enchantment> enchantmentOpt = getEnchantment(enchantmentKey);
                if (enchantmentOpt.isPresent()) {
                    String existingCategory = enchantmentOpt.get().getCategory();
                    if (existingCategory.equals(category)) {
                        return enchantmentKey;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes all enchantments from memory.
     * Use this before reloading enchantments from disk.
     */
    public void clearEnchantments() {
        // The listener's trigger map still holds the old enchantments until rebuildTriggerMap is
        // called after re-registration.
        enchantments.clear();
    }

    /**
     * Clears all registered enchantments.
     */
    public void reloadEnchantments() {
        // Only clears; nothing is read from disk here. Callers must register the enchantments
        // again.
        clearEnchantments();
    }

    /**
     * Gets all XML enchantments registered in this manager.
     *
     * @return Collection of all XmlEnchantment instances
     */
    public Collection<XmlEnchantment> getXmlEnchantments() {
        Collection<XmlEnchantment> result = new ArrayList<>();
        for (Enchantment enchantment : enchantments.values()) {
            if (enchantment instanceof XmlEnchantment xmlEnchantment) {
                result.add(xmlEnchantment);
            }
        }
        return result;
    }
}
