package net.dalrador.craft.enchantbooks.managers;

import java.util.Optional;

import net.dalrador.craft.enchantbooks.common.signal.SignalBus;
import net.dalrador.craft.enchantbooks.enchantments.Enchantment;
import net.dalrador.craft.enchantbooks.signals.EnchantmentAppliedSignal;

import org.bukkit.entity.Player;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

/**
 * Anvil handling for books: slot 0 holds the item, slot 1 the book, and slot 2 receives the
 * result.
 */
public class AnvilManager {

    private final EnchantBooksConfig config;
    private final EnchantmentManager enchantmentManager;
    private final RecipeManager recipeManager;

    public AnvilManager(EnchantBooksConfig config, EnchantmentManager enchantmentManager, RecipeManager recipeManager) {
        this.config = config;
        this.enchantmentManager = enchantmentManager;
        this.recipeManager = recipeManager;
    }

    /**
     * Checks if an item is a valid enchantment book.
     *
     * @param item The item to check
     * @return true if the item is an enchantment book
     */
    public boolean isEnchantmentBook(ItemStack item) {
        return recipeManager.getEnchantmentFromBook(item) != null;
    }

    /**
     * Checks if a given combination of items in an anvil is valid for enchantment.
     *
     * @param inventory The anvil inventory
     * @return true if the combination is valid
     */
    public boolean isValidEnchantmentCombination(AnvilInventory inventory) {
        ItemStack first = inventory.getItem(0);
        ItemStack second = inventory.getItem(1);

        // If either input slot is empty the combination is invalid, which gives a cost of 0 and a
        // null result.
        if (first == null || second == null) {
            return false;
        }

        // Check if the second item is an enchantment book
        String enchantmentKey = recipeManager.getEnchantmentFromBook(second);
        if (enchantmentKey == null) {
            return false;
        }

        // Check if the enchantment can be applied to the first item
        Optional<Enchantment> enchantment = enchantmentManager.getEnchantment(enchantmentKey);
        // A book whose key is no longer registered is invalid even though it carries a key.
        return enchantment.isPresent() && enchantment.get().canApplyTo(first);
    }

    /**
     * Applies an enchantment from a book to an item in the anvil.
     *
     * @param inventory The anvil inventory
     * @param player The player performing the enchantment
     * @return true if the enchantment was applied successfully
     */
    public boolean applyEnchantment(AnvilInventory inventory, Player player) {
        // The slots are revalidated at apply time; the preview result is not reused.
        if (!isValidEnchantmentCombination(inventory)) {
            return false;
        }

        ItemStack item = inventory.getItem(0);
        ItemStack book = inventory.getItem(1);

        String enchantmentKey = recipeManager.getEnchantmentFromBook(book);
        Optional<Enchantment> enchantmentOpt = enchantmentManager.getEnchantment(enchantmentKey);

        if (enchantmentOpt.isEmpty()) {
            return false;
        }

        Enchantment enchantment = enchantmentOpt.get();

        // Check if the item already has this enchantment
        int currentLevel = enchantmentManager.getEnchantmentLevel(item, enchantmentKey);
        // Any existing level blocks the book, even a lower one, so a book can never upgrade an
        // enchantment already on the item.
        if (currentLevel > 0) {
            player.sendMessage(config.getMessage("enchantment-conflict"));
            return false;
        }

        // Check for category conflicts with existing enchantments
        String conflictingKey = enchantmentManager.getConflictingEnchantmentByCategory(item, enchantment.getCategory());
        // An item holds at most one enchantment per category. In the message, {0} is the existing
        // enchantment shown at level 1 and {1} is the new one.
        if (conflictingKey != null) {
            String conflictMessage = config.getMessage("enchantment-category-conflict",
                enchantmentManager.getEnchantmentDisplayName(conflictingKey, 1),
                enchantment.getDisplayName() 
            );
            player.sendMessage(conflictMessage);
            return false;
        }

        // Check if player has enough experience levels
        int requiredLevel = config.getAnvilBaseCost();
        // The cost is the flat anvil.base-cost (default 10) whatever the book level. It is checked
        // before anything changes, so a refused player keeps both items.
        if (player.getLevel() < requiredLevel) {
            player.sendMessage(config.getMessage("insufficient-level", requiredLevel));
            return false;
        }

        // Get the level from the book
        int bookLevel = recipeManager.getLevelFromBook(book);

        // Apply the enchantment
        boolean success = enchantmentManager.applyEnchantment(item, enchantment, bookLevel);

        // Levels are taken and the book consumed only when the apply succeeded. A book level
        // outside 1..max leaves everything as it was. The item in slot 0 is modified in place, and
        // slot 2 gets a clone of it.
        if (success) {
            // Remove experience levels
            player.setLevel(player.getLevel() - requiredLevel);

            // Consume the book
            inventory.setItem(1, null);

            // Set the result
            inventory.setItem(2, item.clone());

            // Publish enchantment applied signal
            SignalBus.publish(new EnchantmentAppliedSignal(
                    player.getUniqueId(), enchantmentKey, enchantment.getDisplayName(), bookLevel, item.getType()
            ));

            player.sendMessage(config.getMessage("enchantment-applied", enchantment.getDisplayName()));
        }

        return success;
    }

    /**
     * Gets the experience cost for an anvil enchantment.
     *
     * @param inventory The anvil inventory
     * @return The experience cost in levels
     */
    public int getEnchantmentCost(AnvilInventory inventory) {
        // Returns 0 for invalid combinations, matching the null result below.
        if (!isValidEnchantmentCombination(inventory)) {
            return 0;
        }

        // Base cost for applying an enchantment
        return config.getAnvilBaseCost();
    }

    /**
     * Gets the result item for an anvil enchantment.
     *
     * @param inventory The anvil inventory
     * @return The resulting item stack, or null if invalid
     */
    public ItemStack getEnchantmentResult(AnvilInventory inventory) {
        if (!isValidEnchantmentCombination(inventory)) {
            return null;
        }

        ItemStack item = inventory.getItem(0);
        ItemStack book = inventory.getItem(1);

        String enchantmentKey = recipeManager.getEnchantmentFromBook(book);
        Optional<Enchantment> enchantmentOpt = enchantmentManager.getEnchantment(enchantmentKey);

        if (enchantmentOpt.isEmpty()) {
            return null;
        }

        int bookLevel = recipeManager.getLevelFromBook(book);
        // If the apply fails, for example because the book level is out of range, the returned
        // preview is an unchanged copy of the item.
        ItemStack result = item.clone();

        // Apply the enchantment to a copy for preview; the original item is untouched
        enchantmentManager.applyEnchantment(result, enchantmentOpt.get(), bookLevel);

        return result;
    }
}
