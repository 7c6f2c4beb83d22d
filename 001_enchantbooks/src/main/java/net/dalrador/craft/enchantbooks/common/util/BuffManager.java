package net.dalrador.craft.enchantbooks.common.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Handles parsing, formatting, and application of Minecraft potion buffs.
 *
 * This utility class manages:
 * - Parsing buff strings in format "EFFECT:LEVEL:DURATION" (e.g., "SPEED:1:300")
 * - Converting buff strings to Bukkit PotionEffect objects
 * - Formatting buffs for display with Roman numerals and human-readable durations
 * - Safe application of buffs to players (Folia/Paper compatible)
 *
 * Buff string format: "EFFECT_NAME:AMPLIFIER:DURATION_SECONDS"
 * - EFFECT_NAME: Minecraft potion effect type (e.g., SPEED, STRENGTH, NIGHT_VISION)
 * - AMPLIFIER: User-facing level (1-based, where 1 = amplifier 0)
 * - DURATION_SECONDS: Duration in seconds (converted to ticks internally)
 *
 * Amplifier conversion:
 * User-facing levels start at 1, but Bukkit's internal amplifiers start at 0.
 * This class automatically converts between them:
 * - User level 1 → Bukkit amplifier 0
 * - User level 2 → Bukkit amplifier 1
 * - User level 5 → Bukkit amplifier 4
 */
public class BuffManager {

    /**
     * Bukkit durations are in ticks, so 300 seconds becomes 300 * 20 = 6000 ticks.
     */
    private static final int TICKS_PER_SECOND = 20;

    /**
     * Parses a buff string into a PotionEffect object.
     *
     * Format: "EFFECT_NAME:AMPLIFIER:DURATION_SECONDS"
     * Example: "SPEED:2:300" → Speed II for 5 minutes
     * Example: "NIGHT_VISION:1:180" → Night Vision I for 3 minutes
     *
     * @param effectString The buff string to parse
     * @return A PotionEffect object, or null if parsing fails
     */
    public static PotionEffect parseEffect(String effectString) {
        // Null or empty input yields null, which parseEffects then skips.
        if (effectString == null || effectString.isEmpty()) {
            return null;
        }

        // Exactly three parts are required. split drops trailing empty parts, so "SPEED:1:" gives
        // two parts and "SPEED:1:300:x" gives four; both return null.
        String[] parts = effectString.split(":");
        if (parts.length != 3) {
            return null; // Invalid format
        }

        try {
            // Parse effect type
            String effectName = parts[0].trim().toUpperCase();
            // Only the name is trimmed. The level and duration go to parseInt as they are, so
            // "SPEED: 2:300" fails and returns null.
            if (effectName.isEmpty()) {
                return null;
            }

            // An unknown name gives null rather than an exception, so that entry is dropped.
            PotionEffectType effectType = PotionEffectType.getByName(effectName);
            if (effectType == null) {
                // Invalid effect type name
                return null;
            }

            // Parse user-facing level and convert to Bukkit amplifier
            // User level 1 → amplifier 0, level 2 → amplifier 1, etc.
            int userLevel = Integer.parseInt(parts[1]);
            // Level 0 or below would give a negative amplifier, so it is rejected.
            if (userLevel <= 0) {
                return null; // Level must be positive
            }
            int duration = Integer.parseInt(parts[2]);
            // Durations must be at least 1 second.
            if (duration <= 0) {
                return null; // Skip non-positive durations
            }
            int durationTicks = duration * TICKS_PER_SECOND;

            // Convert user level to Bukkit amplifier
            int amplifier = userLevel - 1;

            // Create PotionEffect with ambient and particles disabled for cleaner visuals
            return new PotionEffect(effectType, durationTicks, amplifier, false, false);

        } catch (NumberFormatException e) {
            // Invalid number format
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Parses a list of buff strings into a list of PotionEffect objects.
     * Invalid buffs are silently skipped.
     *
     * @param effectStrings List of buff strings
     * @return List of valid PotionEffect objects
     */
    public static List<PotionEffect> parseEffects(List<String> effectStrings) {
        // Null or empty input returns a shared empty list that cannot be modified. Otherwise a new
        // list holds only the entries that parsed.
        if (effectStrings == null || effectStrings.isEmpty()) {
            return Collections.emptyList();
        }

        List<PotionEffect> effects = new ArrayList<>();
        for (String effectString : effectStrings) {
            PotionEffect effect = parseEffect(effectString);
            if (effect != null) {
                effects.add(effect);
            }
        }
        return effects;
    }

    /**
     * Applies a list of PotionEffects to a player.
     *
     * @param player The player to receive the effects
     * @param effects List of PotionEffects to apply
     * @deprecated This method cannot safely access player state on Folia
     *             without an entity scheduler. Use {@link #applyEffects(Plugin, Player, List)} instead,
     *             which schedules the effect application on the player's owning thread.
     * @see #applyEffects(Plugin, Player, List)
     */
    @Deprecated
    public static void applyEffects(Player player, List<PotionEffect> effects) {
        // With no plugin, the effects are applied on the calling thread.
        applyEffects(null, player, effects);
    }

    /**
     * Applies a list of PotionEffects to a player with Folia compatibility.
     * The application is scheduled on the player's owning thread, falling back
     * to the main/global thread if that scheduling fails.
     *
     * @param plugin The plugin instance for scheduling (if null, effects are applied directly)
     * @param player The player to receive the effects
     * @param effects List of PotionEffects to apply
     */
    public static void applyEffects(Plugin plugin, Player player, List<PotionEffect> effects) {
        // A null player or an empty effect list schedules nothing.
        if (player == null || effects == null || effects.isEmpty()) {
            return;
        }

        // Create the effect application task that will run on the correct thread
        Runnable applyTask = () -> {
            // Effects are applied in list order, so entries of the same type and level stack. For
            // example, "SPEED:1:60" twice gives 120 seconds.
            for (PotionEffect effect : effects) {
                applyEffectWithExpansion(player, effect);
            }
        };

        // Schedule the task on the appropriate thread (Folia-safe)
        if (plugin != null) {
            // Any exception from scheduling on the player's thread makes this fall back to the
            // main or global thread.
            try {
                // Safely schedule on the player's owning thread (Folia-safe)
                FoliaSupport.runOnPlayerThread(plugin, player, applyTask);
            } catch (Exception e) {
                // Fallback if entity scheduling fails; then use main/global region
                try {
                    // Logging is guarded so a logger failure cannot stop the fallback from
                    // running.
                    plugin.getLogger().warning("Failed to schedule buff application on player thread, falling back to global region: " + e.getMessage());
                } catch (Exception ignored) {}
                FoliaSupport.runOnMainThread(plugin, applyTask);
            }
        } else {
            // Without a plugin, run the task directly on the calling thread (not Folia-safe)
            applyTask.run();
        }
    }

    /**
     * Applies buffs immediately when already on the correct thread.
     * When called from within a scheduled task on the player's owning thread,
     * this applies buffs directly without re-scheduling.
     *
     * @param player The player to receive the effects
     * @param effects List of PotionEffects to apply
     */
    public static void applyEffectsImmediate(Player player, List<PotionEffect> effects) {
        if (player == null || effects == null || effects.isEmpty()) {
            return;
        }

        // Runs on the calling thread, so callers must already be on the player's owning thread.
        for (PotionEffect effect : effects) {
            applyEffectWithExpansion(player, effect);
        }
    }

    /**
     * Applies buffs immediately from string format when already on the correct thread.
     * This is the immediate (non-scheduling) version for use within scheduled tasks.
     * This method properly handles buff duration extension when the same effect and amplifier
     * are already active on the player.
     *
     * @param player The player to receive the buffs
     * @param effectStrings List of buff strings in format "EFFECT:LEVEL:DURATION"
     */
    public static void applyEffectsFromStringsImmediate(Player player, List<String> effectStrings) {
        if (player == null || effectStrings == null) {
            return;
        }

        // Unparseable strings are skipped, so a list with no valid entry applies nothing.
        List<PotionEffect> effects = parseEffects(effectStrings);
        applyEffectsImmediate(player, effects);
    }

    /**
     * Applies a potion effect to a player, extending duration if the same effect is already active.
     * If the player already has the same effect type with the same amplifier/level,
     * the durations are added together. If the new effect has a higher amplifier, it replaces
     * the old one; if it has a lower amplifier, the existing effect is kept unchanged.
     *
     * @param player The player to receive the effect
     * @param effect The potion effect to apply
     */
    private static void applyEffectWithExpansion(Player player, PotionEffect effect) {
        PotionEffectType effectType = effect.getType();
        
        // There are three outcomes: the same level extends, a higher level replaces, and a lower
        // level is ignored.
        if (player.hasPotionEffect(effectType)) {
            // Player already has this effect type
            PotionEffect existing = player.getPotionEffect(effectType);
            
            // Check if the amplifier is the same
            if (existing.getAmplifier() == effect.getAmplifier()) {
                // Same effect level - extend the duration by adding the new duration to existing
                int expandedDuration = existing.getDuration() + effect.getDuration();
                
                // Remove the old effect first
                player.removePotionEffect(effectType);
                
                // Apply the effect with the expanded duration
                PotionEffect expandedEffect = new PotionEffect(
                    effectType,
                    expandedDuration,
                    effect.getAmplifier(),
                    false, // ambient = false
                    false  // particles = false
                );
                // The old effect is removed first so the summed duration takes its place. For
                // example, 2400 remaining ticks plus 6000 new gives 8400. The result always has
                // ambient and particles off, whatever the existing effect had.
                player.addPotionEffect(expandedEffect);
            } else {
                // Different amplifier - higher amplifier takes precedence
                if (effect.getAmplifier() > existing.getAmplifier()) {
                    // The weaker effect's remaining time is discarded, and the new effect keeps
                    // only its own duration. A lower-level effect is dropped whole, including its
                    // duration.
                    player.removePotionEffect(effectType);
                    player.addPotionEffect(effect);
                }
                // If new amplifier is lower, keep the existing stronger effect unchanged
            }
        } else {
            // Player doesn't have this effect - just add it
            player.addPotionEffect(effect);
        }
    }

    /**
     * Parses and applies buffs from string format directly to a player.
     * This method properly handles buff duration extension when the same effect and amplifier
     * are already active on the player.
     *
     * @param player The player to receive the buffs
     * @param effectStrings List of buff strings in format "EFFECT:LEVEL:DURATION"
     * @deprecated Not Folia-safe when called from outside scheduled tasks.
     *             Use {@link #applyEffectsFromStrings(Plugin, Player, List)} instead for Folia support.
     */
    @Deprecated
    public static void applyEffectsFromStrings(Player player, List<String> effectStrings) {
        // With no plugin, the effects are applied on the calling thread.
        applyEffectsFromStrings(null, player, effectStrings);
    }

    /**
     * Parses and applies buffs from string format directly to a player with Folia compatibility.
     * This method properly handles buff duration extension when the same effect and amplifier
     * are already active on the player.
     *
     * @param plugin The plugin instance for scheduling (if null, effects are applied directly)
     * @param player The player to receive the buffs
     * @param effectStrings List of buff strings in format "EFFECT:LEVEL:DURATION"
     */
    public static void applyEffectsFromStrings(Plugin plugin, Player player, List<String> effectStrings) {
        if (player == null || effectStrings == null) {
            return;
        }

        // Parsing happens on the caller's thread; only the application is scheduled.
        List<PotionEffect> effects = parseEffects(effectStrings);
        applyEffects(plugin, player, effects);
    }

    /**
     * Formats an effect name with user-facing level and optional duration for display.
     *
     * This utility method formats buffs using:
     * - Human-readable effect names (Title Case, underscores converted to spaces)
     * - User-facing levels (1-based, not Bukkit's 0-based amplifier)
     * - Roman numerals for levels
     * - Compact human-readable duration format
     *
     * @param effectName The potion effect name (e.g., "SPEED", "NIGHT_VISION")
     * @param userLevel The user-facing level (1-based)
     * @param durationSeconds The duration in seconds (0 or negative = omitted from output)
     * @return Formatted string, or an empty string for invalid input
     */
    public static String formatEffect(String effectName, int userLevel, int durationSeconds) {
        // A null or empty name, or a level below 1, returns an empty string rather than a partial
        // result.
        if (effectName == null || effectName.isEmpty() || userLevel <= 0) {
            return "";
        }

        // Convert effect name: "NIGHT_VISION" → "Night Vision"
        String titleCaseName = effectNameToTitleCase(effectName);

        // Convert level to Roman numeral: 2 → "II"
        String romanNumeral = RomanNumeralUtils.levelToRoman(userLevel);

        // Build the formatted string
        String result = titleCaseName + " " + romanNumeral;

        // Add duration if provided
        if (durationSeconds > 0) {
            // Durations of 0 or less are left out, so a 0 duration gives only the name and level.
            String durationString = DateTimeHumanizer.humanizeCompact(
                Duration.ofSeconds(durationSeconds)
            );
            result += " (" + durationString + ")";
        }

        return result;
    }

    /**
     * Converts a potion effect name from UPPER_SNAKE_CASE to Title Case.
     *
     * Examples:
     * - "SPEED" → "Speed"
     * - "NIGHT_VISION" → "Night Vision"
     * - "FIRE_RESISTANCE" → "Fire Resistance"
     *
     * @param effectName The effect name in UPPER_SNAKE_CASE
     * @return The effect name in Title Case with spaces
     */
    private static String effectNameToTitleCase(String effectName) {
        if (effectName == null || effectName.isEmpty()) {
            return "";
        }

        // Replace underscores with spaces
        String withSpaces = effectName.replace("_", " ");

        // Split into words and capitalize first letter of each word
        String[] words = withSpaces.split(" ");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            String word = words[i];
            // Consecutive underscores leave empty words that add only their separating space, so
            // "A__B" becomes "A  B".
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    // The rest of each word is lower-cased, so "NIGHT_VISION" becomes "Night
                    // Vision" and "nIGHT" becomes "Night".
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }

        return result.toString();
    }
}
