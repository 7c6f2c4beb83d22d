// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
