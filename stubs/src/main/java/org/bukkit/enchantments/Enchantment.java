// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Vanilla enchantments, with their Minecraft keys. */
public final class Enchantment implements Keyed {
    private static final Map<String, Enchantment> BY_KEY = new LinkedHashMap<>();

    /**
     * Only these eight enchantments exist in this stub, so values(), getByName and
     * Registry.ENCHANTMENT know no others, unlike the server, whose registry holds every vanilla
     * enchantment.
     */
    public static final Enchantment SHARPNESS = new Enchantment("SHARPNESS");
    public static final Enchantment EFFICIENCY = new Enchantment("EFFICIENCY");
    public static final Enchantment UNBREAKING = new Enchantment("UNBREAKING");
    public static final Enchantment FORTUNE = new Enchantment("FORTUNE");
    public static final Enchantment LOOTING = new Enchantment("LOOTING");
    public static final Enchantment PROTECTION = new Enchantment("PROTECTION");
    public static final Enchantment MENDING = new Enchantment("MENDING");
    public static final Enchantment FIRE_ASPECT = new Enchantment("FIRE_ASPECT");

    private final String name;
    private final NamespacedKey key;

    private Enchantment(String name) {
        this.name = name;
        this.key = NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
        BY_KEY.put(key.getKey(), this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The enchantment by its upper-case name or its lower-case key; null when unknown. */
    public static Enchantment getByName(String name) {
        return name == null ? null : BY_KEY.get(name.toLowerCase(Locale.ROOT));
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
