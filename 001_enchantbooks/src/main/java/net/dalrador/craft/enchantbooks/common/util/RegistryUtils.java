package net.dalrador.craft.enchantbooks.common.util;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.potion.PotionEffectType;

/**
 * Consolidated helper class for resolving Minecraft registry keys to their corresponding objects.
 * Provides safe lookups with detailed logging and optional prefixing for log clarity.
 *
 * <p>This utility centralizes all registry lookup logic to avoid duplication across the codebase
 * and ensures consistent error handling and logging for registry resolution.</p>
 */
public final class RegistryUtils {
    /**
     * Uses the shared server logger, captured once when the class loads.
     */
    private static final Logger LOGGER = Bukkit.getLogger();

    private RegistryUtils() {
        // Private constructor to prevent instantiation
    }

    /**
     * Resolves a sound by key with detailed logging.
     * Uses the provided log prefix for better log clarity and traceability.
     *
     * @param soundKey The sound key to resolve
     * @param logPrefix The prefix to use in log messages (e.g., "[Hook][Anvil]")
     * @return An Optional containing the Sound if found, empty otherwise
     */
    public static Optional<Sound> resolveSound(String soundKey, String logPrefix) {
        // soundKey must not be null, because it is read before the try. Every underscore becomes a
        // dot: "ENTITY_PLAYER_LEVELUP" becomes "entity.player.levelup".
        String normalized = soundKey.toLowerCase().replace('_', '.');
        // A single replace pass collapses runs of dots only partly: "a...b" becomes "a..b". The
        // loop repeats until the result is "a.b".
        while (normalized.contains("..")) {
            normalized = normalized.replace("..", ".");
        }
        try {
            // NamespacedKey.minecraft throws IllegalArgumentException on characters not allowed in
            // a key. That is caught below.
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound resolved = Registry.SOUNDS.get(key);
            if (resolved != null) {
                return Optional.of(resolved);
            }
        } catch (Exception e) {
            // After an exception, execution still falls through to the "Unknown" warning, so a
            // malformed key logs two lines.
            LOGGER.log(Level.WARNING, "{0} Failed to resolve sound ''{1}'': {2}",
                new Object[]{logPrefix, soundKey, e.getMessage()});
        }
        try {
            // A key whose path holds underscores, such as "entity.experience_orb.pickup", misses
            // above once they became dots; it resolves here through the enum name.
            return Optional.of(Sound.valueOf(soundKey.toUpperCase().replace('.', '_')));
        } catch (IllegalArgumentException ignored) {
        }
        // Also reached when the key is well-formed but not present in the registry.
        LOGGER.log(Level.WARNING, "{0} Unknown sound ''{1}''", new Object[]{logPrefix, soundKey});
        return Optional.empty();
    }

    /**
     * Resolves a particle by key with detailed logging.
     * Uses the provided log prefix for better log clarity and traceability.
     *
     * @param particleKey The particle key to resolve (e.g., "end_rod")
     * @param logPrefix The prefix to use in log messages (e.g., "[Hook][Examination]")
     * @return An Optional containing the Particle if found, empty otherwise
     */
    public static Optional<Particle> resolveParticle(String particleKey, String logPrefix) {
        // Only lowercased here. Underscores are kept, so "END_ROD" becomes "end_rod".
        String normalized = particleKey.toLowerCase();
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Particle resolved = Registry.PARTICLE_TYPE.get(key);
            if (resolved != null) {
                return Optional.of(resolved);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "{0} Failed to resolve particle ''{1}'': {2}",
                new Object[]{logPrefix, particleKey, e.getMessage()});
        }
        LOGGER.log(Level.WARNING, "{0} Unknown particle ''{1}''", new Object[]{logPrefix, particleKey});
        return Optional.empty();
    }

    /**
     * Resolves a potion effect by key with detailed logging.
     * Uses the provided log prefix and normalizes the key to Bukkit format.
     *
     * @param effectKey The effect key (e.g., "resistance")
     * @param logPrefix The prefix to use in log messages (e.g., "[EnchantBooks][Apply]")
     * @return An Optional containing the PotionEffectType if found, empty otherwise
     */
    public static Optional<PotionEffectType> resolvePotionEffect(String effectKey, String logPrefix) {
        // Spaces become underscores, so "Fire Resistance" becomes "fire_resistance".
        String normalized = effectKey.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            PotionEffectType resolved = Registry.EFFECT.get(key);
            if (resolved != null) {
                return Optional.of(resolved);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "{0} Failed to resolve potion effect ''{1}'': {2}",
                new Object[]{logPrefix, effectKey, e.getMessage()});
        }
        LOGGER.log(Level.WARNING, "{0} Unknown potion effect ''{1}''", new Object[]{logPrefix, effectKey});
        return Optional.empty();
    }

    /**
     * Resolves a sound by key with simple logging (no prefix).
     * Normalizes the key by lowercasing and converting underscores to dots.
     *
     * @param soundKey The sound key to resolve (e.g., "GENERIC_WOOD")
     * @return An Optional containing the Sound if found, empty otherwise
     */
    public static Optional<Sound> resolveSound(String soundKey) {
        // Normalizes the same way as the prefixed overload, so both accept the same inputs. This
        // one returns empty without logging.
        String normalized = soundKey.toLowerCase().replace('_', '.');
        // Collapse accidental double dots like 'entity..player' to 'entity.player'
        while (normalized.contains("..")) {
            normalized = normalized.replace("..", ".");
        }
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            Sound resolved = Registry.SOUNDS.get(key);
            if (resolved != null) {
                return Optional.of(resolved);
            }
        } catch (Exception ignored) {
        }
        try {
            // As in the prefixed overload, a key whose path holds underscores resolves through
            // the enum name.
            return Optional.of(Sound.valueOf(soundKey.toUpperCase().replace('.', '_')));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Resolves a particle by key with simple key lookup (no prefix logging).
     * Use for internal/validation contexts where logging prefix not needed.
     *
     * @param particleKey The particle key to resolve
     * @return An Optional containing the Particle if found, empty otherwise
     */
    public static Optional<Particle> resolveParticle(String particleKey) {
        // Lowercasing happens inside the try, so a null key returns empty here instead of
        // throwing.
        try {
            NamespacedKey key = NamespacedKey.minecraft(particleKey.toLowerCase());
            Particle resolved = Registry.PARTICLE_TYPE.get(key);
            return Optional.ofNullable(resolved);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Resolves a potion effect by key with simple key lookup (no prefix logging).
     * Use for internal/validation contexts where logging prefix not needed.
     * Normalizes string with lowercase and space-to-underscore conversion.
     *
     * @param effectKey The effect key to resolve
     * @return An Optional containing the PotionEffectType if found, empty otherwise
     */
    public static Optional<PotionEffectType> resolvePotionEffect(String effectKey) {
        // Lowercasing happens before the try, so a null effectKey throws rather than returning
        // empty.
        String normalized = effectKey.toLowerCase().replace(' ', '_');
        try {
            NamespacedKey key = NamespacedKey.minecraft(normalized);
            PotionEffectType resolved = Registry.EFFECT.get(key);
            return Optional.ofNullable(resolved);
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
