package net.dalrador.craft.enchantbooks.enchantments;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Interface for all enchantments
 */
public interface Enchantment {
    
    /**
     * Get the unique key for this enchantment
     * @return The enchantment key
     */
    String getKey();
    
    /**
     * Get the display name of the enchantment
     * @return The display name
     */
    String getDisplayName();
    
    /**
     * Get the maximum level of the enchantment
     * @return The max level
     */
    int getMaxLevel();
    
    /**
     * Check if the enchantment can be applied to an item
     * @param item The item to check
     * @return true if the enchantment can be applied
     */
    boolean canApplyTo(ItemStack item);
    
    /**
     * Called when an event occurs to trigger the enchantment
     * @param player The player involved in the event
     * @param event The event that occurred
     * @param level The level of the enchantment
     */
    void onEvent(Player player, Event event, int level);
    
    /**
     * Get the description of the enchantment
     * @return The description
     */
    String getDescription();
    
    /**
     * Get the category of the enchantment
     * @return The category
     */
    String getCategory();
}
