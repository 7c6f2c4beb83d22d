// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
