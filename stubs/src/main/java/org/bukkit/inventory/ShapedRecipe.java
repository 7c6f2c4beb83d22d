// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack result;
    private String[] rows = new String[0];
    private final Map<Character, ItemStack> ingredients = new HashMap<>();

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        this.key = key;
        // Bukkit's ShapedRecipe throws for an air result, but this stub takes any result, air
        // included.
        this.result = new ItemStack(result);
    }

    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3) {
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows");
        }
        int width = shape[0].length();
        for (String row : shape) {
            if (row == null || row.isEmpty() || row.length() > 3 || row.length() != width) {
                throw new IllegalArgumentException("Crafting rows should be 1, 2 or 3 characters, all of one length");
            }
        }
        rows = shape.clone();
        Map<Character, ItemStack> kept = new HashMap<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                kept.put(c, ingredients.get(c));
            }
        }
        ingredients.clear();
        ingredients.putAll(kept);
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        if (!ingredients.containsKey(key)) {
            throw new IllegalArgumentException("Symbol does not appear in the shape: " + key);
        }
        ingredients.put(key, new ItemStack(ingredient));
        return this;
    }

    public String[] getShape() {
        return rows.clone();
    }

    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> copy = new HashMap<>();
        ingredients.forEach((c, item) -> copy.put(c, item == null ? null : item.clone()));
        return copy;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public ItemStack getResult() {
        return result.clone();
    }
}
