// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.attribute;

public interface AttributeInstance {
    double getValue();

    double getBaseValue();
}
