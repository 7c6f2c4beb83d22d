// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH
}
