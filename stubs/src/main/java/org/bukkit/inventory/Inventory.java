// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    ItemStack[] getContents();

    ItemStack[] getStorageContents();

    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
