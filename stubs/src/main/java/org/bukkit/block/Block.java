// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public interface Block {
    Material getType();

    void setType(Material type);

    Location getLocation();

    Block getRelative(int dx, int dy, int dz);

    boolean breakNaturally();

    boolean breakNaturally(ItemStack tool);
}
