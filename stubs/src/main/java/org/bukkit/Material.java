// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Block and item types, by their Minecraft names. */
public enum Material {
    // air
    AIR,
    CAVE_AIR,
    // tools, weapons and armour
    WOODEN_SWORD(1),
    WOODEN_AXE(1),
    WOODEN_PICKAXE(1),
    WOODEN_SHOVEL(1),
    WOODEN_HOE(1),
    STONE_SWORD(1),
    STONE_AXE(1),
    STONE_PICKAXE(1),
    STONE_SHOVEL(1),
    STONE_HOE(1),
    IRON_SWORD(1),
    IRON_AXE(1),
    IRON_PICKAXE(1),
    IRON_SHOVEL(1),
    IRON_HOE(1),
    GOLDEN_SWORD(1),
    GOLDEN_AXE(1),
    GOLDEN_PICKAXE(1),
    GOLDEN_SHOVEL(1),
    GOLDEN_HOE(1),
    DIAMOND_SWORD(1),
    DIAMOND_AXE(1),
    DIAMOND_PICKAXE(1),
    DIAMOND_SHOVEL(1),
    DIAMOND_HOE(1),
    NETHERITE_SWORD(1),
    NETHERITE_AXE(1),
    NETHERITE_PICKAXE(1),
    NETHERITE_SHOVEL(1),
    NETHERITE_HOE(1),
    LEATHER_HELMET(1),
    LEATHER_CHESTPLATE(1),
    LEATHER_LEGGINGS(1),
    LEATHER_BOOTS(1),
    CHAINMAIL_HELMET(1),
    CHAINMAIL_CHESTPLATE(1),
    CHAINMAIL_LEGGINGS(1),
    CHAINMAIL_BOOTS(1),
    IRON_HELMET(1),
    IRON_CHESTPLATE(1),
    IRON_LEGGINGS(1),
    IRON_BOOTS(1),
    GOLDEN_HELMET(1),
    GOLDEN_CHESTPLATE(1),
    GOLDEN_LEGGINGS(1),
    GOLDEN_BOOTS(1),
    DIAMOND_HELMET(1),
    DIAMOND_CHESTPLATE(1),
    DIAMOND_LEGGINGS(1),
    DIAMOND_BOOTS(1),
    NETHERITE_HELMET(1),
    NETHERITE_CHESTPLATE(1),
    NETHERITE_LEGGINGS(1),
    NETHERITE_BOOTS(1),
    TURTLE_HELMET(1),
    BOW(1),
    CROSSBOW(1),
    TRIDENT(1),
    MACE(1),
    SHEARS(1),
    FISHING_ROD(1),
    FLINT_AND_STEEL(1),
    SHIELD(1),
    // ores
    COAL_ORE,
    DEEPSLATE_COAL_ORE,
    IRON_ORE,
    DEEPSLATE_IRON_ORE,
    COPPER_ORE,
    DEEPSLATE_COPPER_ORE,
    GOLD_ORE,
    DEEPSLATE_GOLD_ORE,
    REDSTONE_ORE,
    DEEPSLATE_REDSTONE_ORE,
    LAPIS_ORE,
    DEEPSLATE_LAPIS_ORE,
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE,
    NETHER_QUARTZ_ORE,
    NETHER_GOLD_ORE,
    ANCIENT_DEBRIS,
    // logs, woods and leaves
    OAK_LOG,
    OAK_WOOD,
    OAK_LEAVES,
    SPRUCE_LOG,
    SPRUCE_WOOD,
    SPRUCE_LEAVES,
    BIRCH_LOG,
    BIRCH_WOOD,
    BIRCH_LEAVES,
    JUNGLE_LOG,
    JUNGLE_WOOD,
    JUNGLE_LEAVES,
    ACACIA_LOG,
    ACACIA_WOOD,
    ACACIA_LEAVES,
    DARK_OAK_LOG,
    DARK_OAK_WOOD,
    DARK_OAK_LEAVES,
    MANGROVE_LOG,
    MANGROVE_WOOD,
    MANGROVE_LEAVES,
    CHERRY_LOG,
    CHERRY_WOOD,
    CHERRY_LEAVES,
    PALE_OAK_LOG,
    PALE_OAK_WOOD,
    PALE_OAK_LEAVES,
    CRIMSON_STEM,
    WARPED_STEM,
    // other blocks
    STONE,
    COBBLESTONE,
    DEEPSLATE,
    DIRT,
    GRASS_BLOCK,
    SAND,
    GRAVEL,
    NETHERRACK,
    OBSIDIAN,
    ICE,
    PACKED_ICE,
    BLUE_ICE,
    SNOW_BLOCK,
    REDSTONE_BLOCK,
    GOLD_BLOCK,
    IRON_BLOCK,
    DIAMOND_BLOCK,
    EMERALD_BLOCK,
    TNT,
    // items
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT,
    COPPER_INGOT,
    NETHERITE_INGOT,
    RAW_IRON,
    RAW_GOLD,
    RAW_COPPER,
    COAL,
    REDSTONE,
    LAPIS_LAZULI,
    QUARTZ,
    STICK,
    BOOK,
    PAPER,
    BLAZE_POWDER,
    BLAZE_ROD,
    GHAST_TEAR,
    SUGAR,
    FEATHER,
    ROTTEN_FLESH,
    BONE,
    SPIDER_EYE,
    FERMENTED_SPIDER_EYE,
    RABBIT_FOOT,
    NETHER_STAR,
    EXPERIENCE_BOTTLE,
    GOLDEN_APPLE,
    GLISTERING_MELON_SLICE,
    APPLE,
    BREAD,
    GUNPOWDER,
    STRING,
    LEATHER,
    ARROW,
    SNOWBALL(16),
    WRITABLE_BOOK(1),
    ENCHANTED_BOOK(1);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /**
     * Bukkit also counts VOID_AIR as air; this stub has no such constant, so only AIR and CAVE_AIR
     * give true.
     */
    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    /** The material named like "diamond_sword", "DIAMOND_SWORD" or "minecraft:diamond_sword"; null when unknown. */
    public static Material matchMaterial(String name) {
        // A null name gives null here, whereas Bukkit rejects it with an IllegalArgumentException.
        if (name == null) {
            return null;
        }
        String filtered = name.trim();
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        // Only the constants declared in this enum are in BY_NAME, so the name of any other
        // material, which Bukkit would match, gives null.
        return BY_NAME.get(filtered);
    }
}
