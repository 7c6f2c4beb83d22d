package net.dalrador.craft.enchantbooks.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dalrador.craft.enchantbooks.EnchantBooks;
import net.dalrador.craft.enchantbooks.common.util.PersistentDataUtils;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Crafting recipes for enchantment books, one shaped recipe per XML enchantment that defines one,
 * and the book item itself, shared by the recipes and /enchantbooks givebook.
 */
public class RecipeManager {

    private final EnchantBooks plugin;
    private final EnchantmentManager enchantmentManager;
    // These key names differ from the ones registered in EnchantBooks. Anything reading a book
    // back must use exactly these names under the plugin namespace.
    private final NamespacedKey bookTypeKey;
    private final NamespacedKey bookLevelKey;
    private final List<NamespacedKey> recipeKeys = new ArrayList<>();
    // Enchantment keys whose recipe definition could not be built into a recipe.
    private final List<String> failedRecipes = new ArrayList<>();

    public RecipeManager(EnchantBooks plugin, EnchantmentManager enchantmentManager) {
        this.plugin = plugin;
        this.enchantmentManager = enchantmentManager;
        this.bookTypeKey = new NamespacedKey(plugin, "enchantment_book_type");
        this.bookLevelKey = new NamespacedKey(plugin, "enchantment_book_level");
    }

    /**
     * Builds an enchantment book for the given key and level.
     */
    public ItemStack createBook(String enchantmentKey, int level) {
        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        String displayName = enchantmentManager.getEnchantmentDisplayName(enchantmentKey, level);

        // Get raw display name, falling back to the key
        String rawDisplayName = enchantmentManager.getEnchantment(enchantmentKey)
            .map(e -> e.getDisplayName())
            .orElse(enchantmentKey);

        ItemMeta meta = book.getItemMeta();
        // With null meta the plain book is returned.
        if (meta != null) {
            // Display item name
            meta.setDisplayName(displayName);

            // Enchantment info goes into the lore
            meta.setLore(Arrays.asList(
                    "§7Apply to weapons/tools via anvil",
                    "§7Enchantment: §b" + rawDisplayName,
                    "§7Level: §e" + level
            ));

            // Store enchantment data in PersistentDataContainer
            PersistentDataContainer container = meta.getPersistentDataContainer();
            PersistentDataUtils.setString(container, bookTypeKey, enchantmentKey);
            PersistentDataUtils.setInt(container, bookLevelKey, level);

            book.setItemMeta(meta);
        }
        return book;
    }

    /**
     * Registers a level 1 book recipe for every XML enchantment that defines a recipe.
     */
    public void registerRecipes() {
        failedRecipes.clear();
        for (XmlEnchantment enchantment : enchantmentManager.getXmlEnchantments()) {
            enchantment.getRecipe().ifPresent(definition -> registerRecipe(enchantment.getKey(), definition));
        }
        plugin.getLogger().info("Registered " + recipeKeys.size() + " enchantment book recipes");
    }

    private void registerRecipe(String enchantmentKey, XmlEnchantment.RecipeDefinition definition) {
        NamespacedKey recipeKey = new NamespacedKey(plugin, enchantmentKey + "_book");
        try {
            ShapedRecipe recipe = new ShapedRecipe(recipeKey, createBook(enchantmentKey, 1));
            recipe.shape(definition.getPattern().toArray(new String[0]));
            for (Map.Entry<Character, Material> ingredient : definition.getIngredients().entrySet()) {
                recipe.setIngredient(ingredient.getKey(), ingredient.getValue());
            }
            if (plugin.getServer().addRecipe(recipe)) {
                recipeKeys.add(recipeKey);
            } else {
                failedRecipes.add(enchantmentKey);
            }
        } catch (IllegalArgumentException e) {
            // A malformed pattern, or an ingredient whose symbol is not in the pattern.
            failedRecipes.add(enchantmentKey);
            plugin.getLogger().warning("Invalid recipe for " + enchantmentKey + ": " + e.getMessage());
        }
    }

    /**
     * Checks that every defined recipe was registered and that each symbol in its pattern has an
     * ingredient.
     *
     * @return false if any recipe is unusable
     */
    public boolean validateRecipes() {
        boolean valid = failedRecipes.isEmpty();
        for (NamespacedKey recipeKey : recipeKeys) {
            if (!(plugin.getServer().getRecipe(recipeKey) instanceof ShapedRecipe recipe)) {
                plugin.getLogger().warning("Recipe " + recipeKey + " is not registered");
                valid = false;
                continue;
            }
            Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
            for (String row : recipe.getShape()) {
                for (char symbol : row.toCharArray()) {
                    if (symbol != ' ' && ingredients.get(symbol) == null) {
                        plugin.getLogger().warning("Recipe " + recipeKey + " has no ingredient for '" + symbol + "'");
                        valid = false;
                    }
                }
            }
        }
        return valid;
    }

    /**
     * Lets the player discover every registered book recipe.
     */
    public void discoverRecipesForPlayer(Player player) {
        player.discoverRecipes(new ArrayList<>(recipeKeys));
    }

    /**
     * Removes every book recipe from the server.
     */
    public void unregisterRecipes() {
        for (NamespacedKey recipeKey : recipeKeys) {
            plugin.getServer().removeRecipe(recipeKey);
        }
        recipeKeys.clear();
    }

    /**
     * Rebuilds the recipes from the currently registered enchantments and discovers them again
     * for online players.
     */
    public void reloadRecipes() {
        unregisterRecipes();
        registerRecipes();
        if (!validateRecipes()) {
            plugin.getLogger().warning("Some recipes failed validation - check configuration");
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            discoverRecipesForPlayer(player);
        }
    }

    /**
     * Gets the enchantment key stored on a book.
     *
     * @return the key, or null if the item is not an enchantment book of this plugin
     */
    public String getEnchantmentFromBook(ItemStack item) {
        if (item == null || item.getType() != Material.ENCHANTED_BOOK || !item.hasItemMeta()) {
            return null;
        }
        return PersistentDataUtils.getString(item.getItemMeta().getPersistentDataContainer(), bookTypeKey);
    }

    /**
     * Gets the level stored on a book, 1 when none is stored.
     */
    public int getLevelFromBook(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return 1;
        }
        return PersistentDataUtils.getInt(item.getItemMeta().getPersistentDataContainer(), bookLevelKey, 1);
    }
}
