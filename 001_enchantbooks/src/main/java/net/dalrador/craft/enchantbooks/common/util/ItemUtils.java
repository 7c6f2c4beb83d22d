/*
 * Sorts Bukkit materials by their enum names: a glob test for item lists, and fixed suffix or
 * whole-name checks for weapons, tools and armour. No state is shared.
 */
package net.dalrador.craft.enchantbooks.common.util;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Material;

/**
 * Material checks used to decide which items an enchantment applies to.
 */
public final class ItemUtils {
    private ItemUtils() {}

    /**
     * Glob match on the material name, ignoring case: "*_SWORD" matches DIAMOND_SWORD, "DIAMOND_*"
     * matches DIAMOND_AXE. Without a "*" the name must match whole.
     */
    public static boolean matchesPattern(Material material, String pattern) {
        if (material == null || pattern == null) return false;
        // Splitting with limit -1 keeps empty ends, so "*_SWORD" gives ["", "_SWORD"]; each piece
        // is quoted as literal text and the pieces are joined with ".*", so only "*" acts as a
        // wildcard.
        String regex = Arrays.stream(pattern.trim().split("\\*", -1))
                .map(Pattern::quote)
                .collect(Collectors.joining(".*"));
        // matches() needs the whole name to fit, so "SWORD" alone does not match DIAMOND_SWORD.
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(material.name()).matches();
    }

    public static boolean isWeapon(Material material) {
        String name = material.name();
        // The "_AXE" suffix is also checked in isTool, so an axe counts as both a weapon and a
        // tool.
        return name.endsWith("_SWORD") || name.endsWith("_AXE") || name.equals("BOW")
                || name.equals("CROSSBOW") || name.equals("TRIDENT") || name.equals("MACE");
    }

    public static boolean isTool(Material material) {
        String name = material.name();
        return name.endsWith("_PICKAXE") || name.endsWith("_AXE") || name.endsWith("_SHOVEL")
                || name.endsWith("_HOE") || name.equals("SHEARS") || name.equals("FISHING_ROD")
                || name.equals("FLINT_AND_STEEL");
    }

    public static boolean isArmor(Material material) {
        String name = material.name();
        return name.endsWith("_HELMET") || name.endsWith("_CHESTPLATE") || name.endsWith("_LEGGINGS")
                || name.endsWith("_BOOTS") || name.equals("ELYTRA");
    }
}
