// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Potion effect types, with their Minecraft keys. */
public final class PotionEffectType implements Keyed {
    /**
     * Bukkit has more types than these, such as CONDUIT_POWER, DOLPHINS_GRACE, BAD_OMEN and
     * HERO_OF_THE_VILLAGE, so getByName gives null for them here and values() leaves them out.
     */
    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("SLOWNESS");
    public static final PotionEffectType HASTE = new PotionEffectType("HASTE");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("MINING_FATIGUE");
    public static final PotionEffectType STRENGTH = new PotionEffectType("STRENGTH");
    public static final PotionEffectType INSTANT_HEALTH = new PotionEffectType("INSTANT_HEALTH");
    public static final PotionEffectType INSTANT_DAMAGE = new PotionEffectType("INSTANT_DAMAGE");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("JUMP_BOOST");
    public static final PotionEffectType NAUSEA = new PotionEffectType("NAUSEA");
    public static final PotionEffectType REGENERATION = new PotionEffectType("REGENERATION");
    public static final PotionEffectType RESISTANCE = new PotionEffectType("RESISTANCE");
    public static final PotionEffectType FIRE_RESISTANCE = new PotionEffectType("FIRE_RESISTANCE");
    public static final PotionEffectType WATER_BREATHING = new PotionEffectType("WATER_BREATHING");
    public static final PotionEffectType INVISIBILITY = new PotionEffectType("INVISIBILITY");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
    public static final PotionEffectType HUNGER = new PotionEffectType("HUNGER");
    public static final PotionEffectType WEAKNESS = new PotionEffectType("WEAKNESS");
    public static final PotionEffectType POISON = new PotionEffectType("POISON");
    public static final PotionEffectType WITHER = new PotionEffectType("WITHER");
    public static final PotionEffectType HEALTH_BOOST = new PotionEffectType("HEALTH_BOOST");
    public static final PotionEffectType ABSORPTION = new PotionEffectType("ABSORPTION");
    public static final PotionEffectType SATURATION = new PotionEffectType("SATURATION");
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING");
    public static final PotionEffectType LEVITATION = new PotionEffectType("LEVITATION");
    public static final PotionEffectType LUCK = new PotionEffectType("LUCK");
    public static final PotionEffectType UNLUCK = new PotionEffectType("UNLUCK");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("SLOW_FALLING");
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS");

    private final String name;
    private final NamespacedKey key;

    private PotionEffectType(String name) {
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

    /** The type by its upper-case name or its lower-case key; null when unknown. */
    public static PotionEffectType getByName(String name) {
        // Bukkit's getByName throws IllegalArgumentException for a null name, but this stub
        // returns null.
        return name == null ? null : BY_KEY.get(name.toLowerCase(Locale.ROOT));
    }

    public static PotionEffectType[] values() {
        return BY_KEY.values().toArray(new PotionEffectType[0]);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
