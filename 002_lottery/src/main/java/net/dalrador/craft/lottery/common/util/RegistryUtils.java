package net.dalrador.craft.lottery.common.util;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.potion.PotionEffectType;

/**
 * Small helpers to resolve namespaced keys or enum names into Bukkit/Paper registry objects.
 * These centralize the repetitive "try namespaced key -> registry -> fallback to valueOf -> log" logic
 * so this can be used across the plugin for commands, particles, sounds, effects, etc.
 */
public final class RegistryUtils {

	/**
	 * Filled in on first use by getLogger.
	 */
	private static Logger logger;

    private RegistryUtils() { }

    private static Logger getLogger() {
        if (logger == null) {
            try {
                // Bukkit.getLogger needs a server to be set. Without one, for example in unit
                // tests, a plain JDK logger named "RegistryUtils" is used instead.
                logger = Bukkit.getLogger();
            } catch (Exception ignored) {
                logger = Logger.getLogger("RegistryUtils");
            }
        }
        return logger;
    }

    /**
     * Resolve a sound by name (supports namespaced keys, legacy enum names). Logs a concise warning
     * (including the provided messagePrefix) when the sound can not be resolved.
     *
     * @param name         sound name (may be namespaced key like "ambient.cave" or enum like "AMBIENT_CAVE")
     * @param messagePrefix  short prefix describing where the lookup failed (e.g. "[World Event]", "Could not play spawn sound:")
     * @return Optional<Sound> if found, otherwise Optional.empty()
     */
    public static Optional<Sound> resolveSound(String name, String messagePrefix) {
        // normalize user-friendly names: allow underscores to represent dots in namespaced keys
        String normalized = name.toLowerCase().replace('_', '.');
        // collapse any repeated dots
        while (normalized.contains("..")) normalized = normalized.replace("..", ".");
        // The name must not be null, because the normalizing above runs outside any try.
        // "AMBIENT_CAVE" and "ambient__cave" both become minecraft:ambient.cave. A key whose path
        // itself holds underscores no longer matches after this rewrite, so it resolves only
        // through the enum fallback. An invalid key throws, and the code moves on to the fallback.
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound s = Registry.SOUNDS.get(key);
            if (s != null) return Optional.of(s);
        } catch (Exception ignored) { }

        try {
            // The fallback uses the raw name, not the normalized one: "ambient.cave" becomes
            // AMBIENT_CAVE.
            String enumName = name.toUpperCase().replace('.', '_');
            Sound s = Sound.valueOf(enumName);
            return Optional.of(s);
        } catch (Exception e) {
            // Doubled quotes are MessageFormat's escape for a literal quote, so this logs, for
            // example, "[World Event] Unknown sound 'foo'".
            getLogger().log(Level.WARNING, "{0} Unknown sound ''{1}''", new Object[]{messagePrefix, name});
            return Optional.empty();
        }
    }

    /**
     * Resolve a particle by name (namespaced key or enum-style). Logs warning with provided prefix
     * when lookup fails and returns Optional.empty().
     */
    public static Optional<Particle> resolveParticle(String name, String messagePrefix) {
        // There is no underscore or space rewriting here, so "dust" and "DUST" resolve, but a name
        // containing spaces fails the key step.
        String normalized = name.toLowerCase();
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Particle p = Registry.PARTICLE_TYPE.get(key);
            if (p != null) return Optional.of(p);
        } catch (Exception ignored) { }

        try {
            Particle p = Particle.valueOf(name.toUpperCase());
            return Optional.of(p);
        } catch (Exception e) {
            getLogger().log(Level.WARNING, "{0} Unknown particle ''{1}''", new Object[]{messagePrefix, name});
            return Optional.empty();
        }
    }

    /**
     * Resolve a potion effect type by name (namespaced or enum-style or registry name). Logs warning
     * using provided messagePrefix and returns Optional.empty() when not found.
     */
    public static Optional<PotionEffectType> resolvePotionEffect(String name, String messagePrefix) {
        // Spaces become underscores, so "Slow Falling" is looked up as minecraft:slow_falling. If
        // that misses, getByName gets "SLOW FALLING" with the space kept.
        String normalized = name.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            PotionEffectType p = Registry.EFFECT.get(key);
            if (p != null) return Optional.of(p);
        } catch (Exception ignored) { }

        try {
            PotionEffectType p = PotionEffectType.getByName(name.toUpperCase());
            if (p != null) return Optional.of(p);
        } catch (Exception ignored) { }

        // Reached only when both lookups miss or throw, and this is the only case that logs.
        getLogger().log(Level.WARNING, "{0} Unknown potion effect ''{1}''", new Object[]{messagePrefix, name});
        return Optional.empty();
    }
    
    /**
     * Resolve a sound by name (supports namespaced keys, legacy enum names). Does not log.
     */
    public static Optional<Sound> resolveSound(String name) {
        // normalize user-friendly names: allow underscores to represent dots in namespaced keys
        String normalized = name.toLowerCase().replace('_', '.');
        // collapse any repeated dots
        while (normalized.contains("..")) normalized = normalized.replace("..", ".");
        // These overloads take the same steps as the logging ones, but a miss just yields
        // Optional.empty().
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound s = Registry.SOUNDS.get(key);
            if (s != null) return Optional.of(s);
        } catch (Exception ignored) { }

        try {
            String enumName = name.toUpperCase().replace('.', '_');
            Sound s = Sound.valueOf(enumName);
            return Optional.of(s);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Resolve a particle by name (namespaced key or enum-style) without logging.
     */
    public static Optional<Particle> resolveParticle(String name) {
        try {
            NamespacedKey key = NamespacedKey.minecraft(name.toLowerCase());
            Particle p = Registry.PARTICLE_TYPE.get(key);
            if (p != null) return Optional.of(p);
        } catch (Exception ignored) { }

        try {
            Particle p = Particle.valueOf(name.toUpperCase());
            return Optional.of(p);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Resolve a potion effect type by name (namespaced or enum-style or registry name) without logging.
     */
    public static Optional<PotionEffectType> resolvePotionEffect(String name) {
        String normalized = name.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            PotionEffectType p = Registry.EFFECT.get(key);
            if (p != null) return Optional.of(p);
        } catch (Exception ignored) { }

        try {
            PotionEffectType p = PotionEffectType.getByName(name.toUpperCase());
            return Optional.ofNullable(p);
        } catch (Exception ignored) { }

        return Optional.empty();
    }
    
    /**
     * Resolve an enchantment by name (namespaced key or enum-style) with logging.
     * 
     * @param name The enchantment name (key like "sharpness" or legacy enum like "SHARPNESS")
     * @param messagePrefix A short prefix describing where the lookup failed (e.g. "[Tool Manager]")
     * @return Optional<Enchantment> if found, otherwise Optional.empty()
     */
    public static Optional<Enchantment> resolveEnchantment(String name, String messagePrefix) {
        // The registry key is tried first, then the legacy getByName with the upper-cased raw
        // name.
        String normalized = name.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Enchantment e = Registry.ENCHANTMENT.get(key);
            if (e != null) return Optional.of(e);
        } catch (Exception ignored) { }

        try {
            Enchantment e = Enchantment.getByName(name.toUpperCase());
            if (e != null) return Optional.of(e);
        } catch (Exception ignored) { }

        getLogger().log(Level.WARNING, "{0} Unknown enchantment ''{1}''", new Object[]{messagePrefix, name});
        return Optional.empty();
    }
    
    /**
     * Resolve an enchantment by name (namespaced key or enum-style) without logging.
     * 
     * @param name The enchantment name (key like "sharpness" or legacy enum like "SHARPNESS")
     * @return Optional<Enchantment> if found, otherwise Optional.empty()
     */
    public static Optional<Enchantment> resolveEnchantment(String name) {
        String normalized = name.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Enchantment e = Registry.ENCHANTMENT.get(key);
            if (e != null) return Optional.of(e);
        } catch (Exception ignored) { }

        try {
            Enchantment e = Enchantment.getByName(name.toUpperCase());
            return Optional.ofNullable(e);
        } catch (Exception ignored) { }

        return Optional.empty();
    }
}
