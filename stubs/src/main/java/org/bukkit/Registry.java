// Stands in for the server API (Bukkit); no part of the product.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/** Keyed server objects looked up by their keys. */
public interface Registry<T extends Keyed> {
    Registry<Sound> SOUNDS = of(Sound.values());
    Registry<Particle> PARTICLE_TYPE = of(Particle.values());
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.values());
    Registry<Enchantment> ENCHANTMENT = of(Enchantment.values());

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(T[] entries) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T entry : entries) {
            byKey.put(entry.getKey(), entry);
        }
        return byKey::get;
    }
}
