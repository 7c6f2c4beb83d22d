// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit;

import java.util.Locale;

/** Particles without extra data; each key is the lower-cased name. */
public enum Particle implements Keyed {
    ANGRY_VILLAGER,
    CLOUD,
    CRIT,
    DAMAGE_INDICATOR,
    DRIPPING_LAVA,
    DRIPPING_WATER,
    ENCHANT,
    ENCHANTED_HIT,
    END_ROD,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    FLAME,
    HAPPY_VILLAGER,
    HEART,
    ITEM_SNOWBALL,
    LARGE_SMOKE,
    LAVA,
    NOTE,
    PORTAL,
    SMOKE,
    SNOWFLAKE,
    SOUL,
    SOUL_FIRE_FLAME,
    SWEEP_ATTACK,
    TOTEM_OF_UNDYING,
    WITCH;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
