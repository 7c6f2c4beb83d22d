// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.entity;

public enum EntityType {
    PLAYER,
    ZOMBIE,
    SKELETON,
    COW,
    PIG,
    SHEEP,
    CREEPER,
    SPIDER,
    VILLAGER
}
