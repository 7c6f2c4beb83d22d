package net.dalrador.craft.lottery.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads and manages plugin-specific configuration for GLottery.
 * 
 * This class handles all configuration logic related to the lottery system,
 * wrapping the generic ConfigManager functionality and providing
 * plugin-specific methods for accessing configuration values.
 */
public class LotteryConfigLoader {
    private final net.dalrador.craft.lottery.common.util.ConfigManager config;
    private final JavaPlugin plugin;

    public LotteryConfigLoader(JavaPlugin plugin) {
        this.plugin = plugin;
        this.config = new net.dalrador.craft.lottery.common.util.ConfigManager(plugin);
        // Defaults are registered at construction. Each getter repeats the same fallback, so the
        // two must be kept in step.
        initializeDefaults();
    }
    
    /**
     * Get the plugin instance.
     */
    public JavaPlugin getPlugin() {
        return plugin;
    }

    /**
     * Returns the underlying generic ConfigManager.
     * 
     * @return The underlying ConfigManager instance
     */
    public net.dalrador.craft.lottery.common.util.ConfigManager getUnderlyingConfigManager() {
        return config;
    }

    /**
     * Initialize default configuration values.
     */
    private void initializeDefaults() {
        config.setDefault("currency.type", "VAULT");
        config.setDefault("currency.item", "DIAMOND");
        config.setDefault("ticket.price", 100.0);
        // The default is a comma-separated list of day and time pairs, not standard five-field
        // cron syntax.
        config.setDefault("draw.cron", "wed 18:00, sun 12:00");
        config.setDefault("draw.portion", 0.8);
        config.setDefault("draw.min-players", 2);
        config.setDefault("reminder.minutes", 5);
        // Per-ticket buffs defaults
        config.setDefault("lottery.buffs.perTicket.enabled", true);
        config.setDefault("lottery.buffs.perTicket.secondsPerTicket", 30);
        config.setDefault("lottery.buffs.perTicket.roundingUnitSeconds", 60);
        // Each entry uses the EFFECT:AMPLIFIER:DURATION form that getPerTicketEffects checks.
        config.setDefault("lottery.buffs.perTicket.effects", Collections.singletonList("SPEED:1:0"));
        config.setDefault("lottery.buffs.perTicket.applyToWinners", true);
        config.setDefault("broadcast.winners", true);
        config.setDefault("broadcast.reminders", true);
        config.setDefault("metrics.enabled", true);
        // Version check defaults
        config.setDefault("version-check.enabled", true);
        config.setDefault("version-check.notify-admin", true);
        config.setDefault("version-check.notify-permission", "glottery.notify");
    }

    /**
     * Gets the currency type: "VAULT" or "ITEM".
     *
     * @return The currency type string.
     */
    public String getCurrencyType() {
        // Validation: Check if type is valid ("VAULT" or "ITEM")
        return config.getString("currency.type", "VAULT", new String[]{"VAULT", "ITEM"});
    }
    
    /**
     * Gets the item material type to use as currency when getCurrencyType() is "ITEM".
     *
     * @return The Material name as a String (e.g., "DIAMOND").
     */
    public String getCurrencyItem() {
        // Material.valueOf is case-sensitive, so "diamond" fails the check below and falls back to
        // DIAMOND.
        String itemName = config.get("currency.item", "DIAMOND");
        // Validation: Warn and default to DIAMOND if the configured material is invalid
        try {
            // The lookup only validates the name. The string is returned, not the Material.
            Material.valueOf(itemName);
            return itemName;
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Invalid currency item '" + itemName + "' specified in config. Falling back to DIAMOND.");
            return "DIAMOND";
        }
    }
    
    /**
     * Gets the price of a single lottery ticket.
     *
     * @return The ticket price as a double.
     */
    public double getTicketPrice() {
        // Validation: Ensure price is positive
        double price = config.getPositiveDouble("ticket.price", 100.0);
        
        // Additional check for ITEM currency: ensure it is an integer
        if ("ITEM".equals(getCurrencyType()) && price != Math.floor(price)) {
             // With ITEM currency, a price of 12.7 logs this warning and becomes 12.0, and one
             // below 1 becomes 1.0 so tickets never cost nothing. The warning repeats on every
             // call because nothing is cached.
             plugin.getLogger().warning("Ticket price " + price + " is not an integer for ITEM currency. Using " + (int)Math.max(1, price) + ".");
             price = Math.max(1, Math.floor(price));
        }
        
        return price;
    }

    /**
     * Gets the cron schedule string for automatic draws.
     *
     * @return The cron schedule string.
     */
    public String getDrawCron() {
        // A non-string YAML value is turned into text with toString. A null value falls back to
        // the default schedule.
        Object value = config.get("draw.cron", "wed 18:00, sun 12:00");
        return value != null ? value.toString() : "wed 18:00, sun 12:00";
    }
    
    /**
     * Gets the portion of the pot given to the winner.
     *
     * @return The draw portion as a double between 0.0 and 1.0.
     */
    public double getDrawPortion() {
        // Validation: Ensure portion is between 0.0 and 1.0
        return config.getDouble("draw.portion", 0.8, 0.0, 1.0);
    }
    
    /**
     * Gets the minimum number of players needed to hold a draw.
     *
     * @return The minimum player count.
     */
    public int getMinPlayers() {
        // Validation: Ensure min players is at least 1
        return config.getInt("draw.min-players", 2, 1, Integer.MAX_VALUE);
    }
    
    /**
     * Gets the number of minutes before the draw to send reminders.
     *
     * @return Minutes for reminder.
     */
    public int getReminderMinutes() {
        // Validation: Ensure minutes is non-negative
        return config.getNonNegativeInt("reminder.minutes", 5);
    }
    
    /**
     * Gets whether winners should be broadcast to the server.
     *
     * @return true if winners should be broadcast, false otherwise.
     */
    public boolean shouldBroadcastWinners() {
        return config.getBoolean("broadcast.winners", true);
    }
    
    /**
     * Gets whether draw reminders should be broadcast to the server.
     *
     * @return true if reminders should be broadcast, false otherwise.
     */
    public boolean shouldBroadcastReminders() {
        return config.getBoolean("broadcast.reminders", true);
    }

    // ===== Per-ticket buffs settings =====
    public boolean isPerTicketBuffsEnabled() {
        return config.getBoolean("lottery.buffs.perTicket.enabled", true);
    }

    public int getPerTicketSecondsPerTicket() {
        return config.getPositiveInt("lottery.buffs.perTicket.secondsPerTicket", 30);
    }

    public int getPerTicketRoundingUnitSeconds() {
        return config.getPositiveInt("lottery.buffs.perTicket.roundingUnitSeconds", 60);
    }

    /**
     * Null means unset. A zero or negative value is logged and also treated as unset, on every
     * call.
     */
    public Integer getPerTicketMinPerPlayerSeconds() {
        Integer v = config.get("lottery.buffs.perTicket.minPerPlayerSeconds", (Integer)null);
        if (v != null && v <= 0) {
            plugin.getLogger().warning("Per-ticket min per player seconds " + v + " is invalid (must be positive). Ignoring this setting.");
            return null;
        }
        return v;
    }

    /**
     * Same rule as the minimum: positive or null. Nothing here checks that the maximum is at least
     * the minimum.
     */
    public Integer getPerTicketMaxPerPlayerSeconds() {
        Integer v = config.get("lottery.buffs.perTicket.maxPerPlayerSeconds", (Integer)null);
        if (v != null && v <= 0) {
            plugin.getLogger().warning("Per-ticket max per player seconds " + v + " is invalid (must be positive). Ignoring this setting.");
            return null;
        }
        return v;
    }

    public Integer getPerTicketGlobalPoolMinSeconds() {
        Integer v = config.get("lottery.buffs.perTicket.globalPoolMinSeconds", (Integer)null);
        if (v != null && v <= 0) {
            plugin.getLogger().warning("Per-ticket global pool min seconds " + v + " is invalid (must be positive). Ignoring this setting.");
            return null;
        }
        return v;
    }

    /**
     * There is no cross-check against globalPoolMinSeconds. Callers get each bound on its own.
     */
    public Integer getPerTicketGlobalPoolMaxSeconds() {
        Integer v = config.get("lottery.buffs.perTicket.globalPoolMaxSeconds", (Integer)null);
        if (v != null && v <= 0) {
            plugin.getLogger().warning("Per-ticket global pool max seconds " + v + " is invalid (must be positive). Ignoring this setting.");
            return null;
        }
        return v;
    }

    public List<String> getPerTicketEffects() {
        // The value may be a YAML list or a single scalar. A scalar is wrapped into a one-element
        // list below.
        Object v = config.get("lottery.buffs.perTicket.effects", Collections.singletonList("SPEED:1:0"));
        List<String> effects;
        if (v instanceof List<?>) {
            // The cast is unchecked, and the loop below reads each element as a String.
            @SuppressWarnings("unchecked") List<String> raw = (List<String>) v;
            effects = raw;
        } else {
            effects = Collections.singletonList(v.toString());
        }
        
        // Validate effects format
        List<String> validEffects = new ArrayList<>();
        for (String effect : effects) {
            if (effect == null || effect.trim().isEmpty()) {
                continue;
            }
            
            // For "SPEED:1:0" the parts are ["SPEED","1","0"]. Only the amplifier is parsed, so
            // "SPEED:2" passes with no duration and the effect name is not checked.
            String[] parts = effect.split(":");
            if (parts.length >= 2) {
                // Validate amplifier is a valid integer
                try {
                    Integer.parseInt(parts[1]);
                    validEffects.add(effect);
                } catch (NumberFormatException e) {
                    plugin.getLogger().warning("Invalid effect format '" + effect + "' (amplifier must be a number). Skipping this effect.");
                }
            } else {
                plugin.getLogger().warning("Invalid effect format '" + effect + "' (expected format: EFFECT:AMPLIFIER:DURATION). Skipping this effect.");
            }
        }
        
        // An empty list, or one where every entry is blank or invalid, falls back to the default,
        // so callers always get at least one effect.
        if (validEffects.isEmpty()) {
            plugin.getLogger().warning("No valid effects found in per-ticket effects configuration. Using default effect 'SPEED:1:0'.");
            // The fallback is an immutable singleton, while the valid path returns an ArrayList.
            // Callers should not modify the result.
            return Collections.singletonList("SPEED:1:0");
        }
        
        return validEffects;
    }

    public boolean isPerTicketApplyToWinners() {
        return config.getBoolean("lottery.buffs.perTicket.applyToWinners", true);
    }

    public boolean isMetricsEnabled() {
        return config.getBoolean("metrics.enabled", true);
    }

    public boolean isVersionCheckEnabled() {
        return config.getBoolean("version-check.enabled", true);
    }

    public boolean isVersionNotifyAdmin() {
        return config.getBoolean("version-check.notify-admin", true);
    }

    public String getVersionNotifyPermission() {
        return config.get("version-check.notify-permission", "glottery.notify");
    }
    
    // ===== Discord Notification Settings =====
    
    /**
     * Gets whether Discord draw reminders are enabled.
     */
    public boolean isDiscordDrawRemindersEnabled() {
        return config.getBoolean("messaging.notifications.draw-reminders", true);
    }
    
    /**
     * Gets whether Discord winner announcements are enabled.
     */
    public boolean isDiscordWinnersEnabled() {
        return config.getBoolean("messaging.notifications.winners", true);
    }
    
    /**
     * Gets whether Discord draw cancelled notifications are enabled.
     */
    public boolean isDiscordDrawCancelledEnabled() {
        return config.getBoolean("messaging.notifications.draw-cancelled", true);
    }
    
    /**
     * Gets whether Discord pot donation notifications are enabled.
     */
    public boolean isDiscordPotDonationsEnabled() {
        return config.getBoolean("messaging.notifications.pot-donations", true);
    }
    
    /**
     * Gets whether Discord pot milestone notifications are enabled.
     */
    public boolean isDiscordPotMilestonesEnabled() {
        return config.getBoolean("messaging.notifications.pot-milestones", true);
    }
    
    /**
     * Gets the pot milestone thresholds (in currency units).
     * Non-positive and unparseable values are skipped.
     *
     * @return List of milestone thresholds, sorted in ascending order.
     */
    public List<Double> getPotMilestoneThresholds() {
        // Thresholds are read as one comma-separated string. For example, "1000, 5000,abc,-5"
        // gives [1000.0, 5000.0]: "abc" is warned about and -5 is dropped.
        String thresholdsStr = config.get("messaging.pot-milestone-thresholds", "1000,5000,10000,25000,50000,100000");
        List<Double> thresholds = new ArrayList<>();
        
        if (thresholdsStr != null && !thresholdsStr.trim().isEmpty()) {
            String[] parts = thresholdsStr.split(",");
            for (String part : parts) {
                try {
                    double value = Double.parseDouble(part.trim());
                    // Zero and negative values are dropped silently. Only unparseable parts log a
                    // warning.
                    if (value > 0) {
                        thresholds.add(value);
                    }
                } catch (NumberFormatException e) {
                    // Invalid threshold, skip it
                    plugin.getLogger().warning("Invalid pot milestone threshold: " + part);
                }
            }
        }
        
        // Sort in ascending order
        Collections.sort(thresholds);
        // Sorted ascending, with duplicates kept. A blank or null setting gives an empty list.
        return thresholds;
    }

    /**
     * Sets a configuration value in memory.
     */
    public void set(String key, Object value) {
        // This writes to the instance that ConfigManager shares, so its saveConfig() persists the
        // change.
        config.set(key, value);
    }

    /**
     * Reloads the configuration.
     */
    public void reload() {
        // This reloads the shared instance, so the ConfigManager wrapper sees the new values too.
        config.reload();
    }

    /**
     * Returns the underlying generic ConfigManager.
     */
    public net.dalrador.craft.lottery.common.util.ConfigManager getUnderlyingConfig() {
        // This returns the same object as getUnderlyingConfigManager().
        return config;
    }
}
