package net.dalrador.craft.lottery.common.util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Manages parsing and application of buff effects stored as strings.
 * Parses effect strings in the format "EFFECT_NAME:LEVEL:DURATION_SECONDS"
 * and applies them as PotionEffect objects with ambient=false and particles=false.
 * 
 * Also provides human-readable formatting of buff effects.
 */
public class BuffManager {
    private static final int TICKS_PER_SECOND = 20;
    
    /**
     * Parses an effect string in the format "EFFECT_NAME:LEVEL:DURATION_SECONDS"
     * and returns a PotionEffect object with ambient=false and particles=false.
     *
     * <p><strong>Level semantics:</strong> The level field uses 1-based (display) semantics:
     * level 1 = effect amplifier 0, level 2 = amplifier 1, level 3 = amplifier 2, etc.
     *
     * <p>Examples:
     * <ul>
     *   <li>"SPEED:1:30" creates a PotionEffect for SPEED at level 1 (amplifier 0) for 30 seconds</li>
     *   <li>"STRENGTH:2:60" creates a PotionEffect for STRENGTH at level 2 (amplifier 1) for 60 seconds</li>
     * </ul>
     *
     * Returns null if the string format is invalid or effect type cannot be resolved.
     * Invalid strings do not throw exceptions.
     *
     * @param effectString The effect string to parse
     * @return A PotionEffect object, or null if parsing fails
     */
    public static PotionEffect parseEffect(String effectString) {
        if (effectString == null || effectString.isEmpty()) {
            return null;
        }
        
        // String.split drops trailing empty parts, so "SPEED:1:" gives two parts and is rejected.
        String[] parts = effectString.split(":");
        if (parts.length != 3) {
            return null;
        }
        
        try {
            // Parse effect name
            String effectName = parts[0].trim();
            if (effectName.isEmpty()) {
                return null;
            }
            
            // Resolve effect type using RegistryUtils
            PotionEffectType effectType = RegistryUtils.resolvePotionEffect(effectName).orElse(null);
            if (effectType == null) {
                return null;
            }
            
            // Parse level (1-based display format)
            int userLevel = Integer.parseInt(parts[1]);
            if (userLevel <= 0) {
                return null;
            }
            
            // Parse duration in seconds and convert to ticks
            int durationSeconds = Integer.parseInt(parts[2]);
            if (durationSeconds <= 0) {
                return null;
            }
            
            // For example, 30 seconds becomes 600 ticks.
            int durationTicks = durationSeconds * TICKS_PER_SECOND;
            
            // Convert from display level (1-based) to internal amplifier (0-based)
            // Level 1 in display = amplifier 0 in Minecraft
            // Level 2 in display = amplifier 1 in Minecraft
            // Formula: internal_amplifier = display_level - 1
            int internalAmplifier = userLevel - 1;
            
            // Create PotionEffect with ambient=false and particles=false
            // Constructor: PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles)
            return new PotionEffect(effectType, durationTicks, internalAmplifier, false, false);
            
        } catch (NumberFormatException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }
    
    /**
     * Parses a list of effect strings and returns a list of valid PotionEffect objects.
     * Invalid strings in the list are skipped.
     * 
     * @param effectStrings List of effect strings to parse
     * @return List of valid PotionEffect objects (may be empty if all strings are invalid)
     */
    public static List<PotionEffect> parseEffects(List<String> effectStrings) {
        if (effectStrings == null || effectStrings.isEmpty()) {
            // This empty list cannot be modified; the non-empty path returns a new ArrayList.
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
     * Applies a list of potion effects to a player immediately on the current thread,
     * using the duration/amplifier expansion logic.
     *
     * @deprecated Use {@link #applyEffects(org.bukkit.plugin.Plugin, Player, List)} to pass
     * the plugin instance for proper Folia region scheduling.
     * @param player The player to apply effects to (null is ignored)
     * @param effects The list of potion effects to apply (null or empty list will be ignored)
     */
    @Deprecated
    public static void applyEffects(Player player, List<PotionEffect> effects) {
        applyEffects(null, player, effects);
    }

    /**
     * Applies a list of potion effects to a player using the duration/amplifier
     * expansion logic.
     *
     * When a plugin is given, the application is scheduled on the player's thread,
     * falling back to the main thread if that scheduling fails. When the plugin is
     * null, effects are applied immediately on the current thread.
     *
     * @param plugin The plugin instance for accessing Folia's scheduler (may be null for fallback)
     * @param player The player to apply effects to (null is ignored)
     * @param effects The list of potion effects to apply (null or empty list will be ignored)
     */
    public static void applyEffects(Plugin plugin, Player player, List<PotionEffect> effects) {
        if (player == null || effects == null || effects.isEmpty()) {
            return;
        }

        // Apply effects on player's thread using Folia's scheduler if plugin is provided
        Runnable applyTask = () -> {
            for (PotionEffect effect : effects) {
                applyEffectWithExpansion(player, effect);
            }
        };

        if (plugin != null) {
            try {
                FoliaSupport.runOnPlayerThread(plugin, player, applyTask);
            } catch (Exception e) {
                // Logging is guarded so a logger failure cannot stop the fallback below.
                try {
                    plugin.getLogger().warning(
                        "Failed to schedule buff application on player thread, falling back to global region: "
                        + e.getMessage()
                    );
                } catch (Exception ignored) {
                }
                // If this fallback also throws, the exception reaches the caller.
                FoliaSupport.runOnMainThread(plugin, applyTask);
            }
        } else {
            // With no plugin, nothing is scheduled; the caller must already be on the player's
            // thread.
            applyTask.run();
        }
    }
    
    /**
     * Applies effects to a player immediately on the current thread (synchronous).
     * This is used when the method is called from within a region-scheduled task
     * and needs to apply effects without additional scheduling overhead.
     * 
     * @param player The player to apply effects to (null is ignored)
     * @param effects The list of potion effects to apply (null or empty list will be ignored)
     */
    public static void applyEffectsImmediate(Player player, List<PotionEffect> effects) {
        if (player == null || effects == null || effects.isEmpty()) {
            return;
        }
        
        // Apply effects immediately on the current thread
        for (PotionEffect effect : effects) {
            applyEffectWithExpansion(player, effect);
        }
    }
    
    /**
     * Applies effects from string list immediately on the current thread (synchronous).
     * Parses the strings and applies them with duration/amplifier expansion logic.
     * 
     * @param player The player to apply effects to (null is ignored)
     * @param effectStrings List of effect strings in format "EFFECT_NAME:LEVEL:DURATION_SECONDS"
     */
    public static void applyEffectsFromStringsImmediate(Player player, List<String> effectStrings) {
        // An empty list is not rejected here; parsing yields no effects and applyEffects then
        // returns.
        if (player == null || effectStrings == null) {
            return;
        }
        
        // Parse the effect strings
        List<PotionEffect> effects = parseEffects(effectStrings);
        
        // Apply them immediately
        applyEffectsImmediate(player, effects);
    }
    
    /**
     * Applies an effect with duration expansion logic:
     * - If player has the same effect with the same amplifier: expand duration
     * - If player has the same effect with a lower amplifier: replace it with the new effect
     * - If player has the same effect with a higher amplifier: keep the existing one
     * - Otherwise: add the effect normally
     * 
     * @param player The player to apply the effect to
     * @param effect The effect to apply
     */
    private static void applyEffectWithExpansion(Player player, PotionEffect effect) {
        PotionEffectType effectType = effect.getType();
        
        // Check if player already has this effect
        if (player.hasPotionEffect(effectType)) {
            // Not null, since hasPotionEffect was just checked.
            PotionEffect existing = player.getPotionEffect(effectType);
            
            // This code keeps three cases: equal amplifier adds the durations, a strictly higher
            // new amplifier replaces, and a lower new amplifier leaves the existing effect and its
            // duration untouched. For example, 600 ticks left plus a new 600 gives 1200.
            if (existing.getAmplifier() == effect.getAmplifier()) {
                // Same amplifier: expand duration by adding new duration to existing
                int expandedDuration = existing.getDuration() + effect.getDuration();
                
                // Remove old effect and apply new one with expanded duration
                player.removePotionEffect(effectType);
                
                // The rebuilt effect always has ambient and particles off, whatever the existing
                // effect had.
                PotionEffect expandedEffect = new PotionEffect(
                    effectType,
                    expandedDuration,
                    effect.getAmplifier(),
                    false,  // ambient
                    false   // particles
                );
                
                player.addPotionEffect(expandedEffect);
            } else if (effect.getAmplifier() > existing.getAmplifier()) {
                // Higher amplifier: replace with the new effect
                player.removePotionEffect(effectType);
                // The existing effect's remaining duration is discarded; only the new duration
                // applies.
                player.addPotionEffect(effect);
            }
            // If lower amplifier: do nothing (keep existing)
        } else {
            // Player doesn't have this effect: add it
            player.addPotionEffect(effect);
        }
    }
    
    /**
     * Applies effects directly from string list immediately on the current thread.
     * This is a convenience method that parses the strings and applies them.
     * 
     * @deprecated Use {@link #applyEffectsFromStrings(org.bukkit.plugin.Plugin, Player, List)}
     * to pass the plugin instance for proper Folia region scheduling.
     * @param player The player to apply effects to (null is ignored)
     * @param effectStrings List of effect strings to parse and apply (null or empty list will be ignored)
     */
    @Deprecated
    public static void applyEffectsFromStrings(Player player, List<String> effectStrings) {
        applyEffectsFromStrings(null, player, effectStrings);
    }

    /**
     * Applies effects directly from string list, scheduled on the player's thread
     * when a plugin is given.
     * This is a convenience method that parses the strings and applies them.
     *
     * @param plugin The plugin instance for accessing Folia's scheduler (may be null for fallback)
     * @param player The player to apply effects to (null is ignored)
     * @param effectStrings List of effect strings to parse and apply (null or empty list will be ignored)
     */
    public static void applyEffectsFromStrings(Plugin plugin, Player player, List<String> effectStrings) {
        if (player == null || effectStrings == null) {
            return;
        }

        List<PotionEffect> effects = parseEffects(effectStrings);
        applyEffects(plugin, player, effects);
    }
    
    /**
     * Formats a buff effect into a human-readable string with Roman numeral level and humanized duration,
     * e.g. "Speed II (duration)" for effect name "SPEED" at level 2.
     * 
     * The duration is only appended when it is positive.
     * 
     * @param effectName The Bukkit effect name (e.g., "SPEED", "STRENGTH")
     * @param userLevel The user-facing level (1-based)
     * @param durationSeconds The duration in seconds
     * @return Human-readable effect string with level and duration, or empty string if invalid
     */
    public static String formatEffect(String effectName, int userLevel, int durationSeconds) {
        // A non-positive level gives an empty string; a non-positive duration just omits the
        // bracketed part.
        if (effectName == null || effectName.isEmpty() || userLevel <= 0) {
            return "";
        }
        
        // Convert effect name to title case
        String titleCaseName = effectNameToTitleCase(effectName);
        
        // Convert level to Roman numeral
        String romanNumeral = RomanNumeralUtils.levelToRoman(userLevel);
        
        // Format: "EffectName I (Duration)"
        String result = titleCaseName + " " + romanNumeral;
        
        // Add humanized duration if provided
        if (durationSeconds > 0) {
            String durationString = DateTimeHumanizer.humanizeCompact(Duration.ofSeconds(durationSeconds));
            result += " (" + durationString + ")";
        }
        
        return result;
    }
    
    /**
     * Converts a Bukkit effect name (uppercase_with_underscores) to title case.
     * Example: "SPEED" -> "Speed", "HASTE" -> "Haste", "SLOW_FALLING" -> "Slow Falling"
     * 
     * @param effectName The Bukkit effect name
     * @return Title case version of the effect name
     */
    private static String effectNameToTitleCase(String effectName) {
        if (effectName == null || effectName.isEmpty()) {
            return "";
        }
        
        // Replace underscores with spaces
        String withSpaces = effectName.replace("_", " ");
        
        // Split by spaces and capitalize each word
        String[] words = withSpaces.split(" ");
        StringBuilder result = new StringBuilder();
        
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            
            String word = words[i];
            if (!word.isEmpty()) {
                // Capitalize first letter and lowercase the rest
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    // toLowerCase() uses the default locale.
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }
        
        return result.toString();
    }
}
