// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.inventory;

public interface AnvilInventory extends Inventory {
    int getRepairCost();

    void setRepairCost(int cost);
}
