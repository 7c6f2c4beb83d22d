package net.dalrador.craft.lottery.managers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ConfigManager that wraps LotteryConfigLoader.
 * 
 * Delegates configuration loading to LotteryConfigLoader and also loads
 * the messages file into the underlying configuration.
 */
public class ConfigManager {
    /**
     * This is the same instance the loader wraps, so changes made through this class and through
     * the loader touch one shared configuration.
     */
    private final net.dalrador.craft.lottery.common.util.ConfigManager config;
    private final LotteryConfigLoader lotteryConfigLoader;
    private final JavaPlugin plugin;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.lotteryConfigLoader = new LotteryConfigLoader(plugin);
        // Takes the loader's own instance instead of building a second one, so the messages loaded
        // below live next to the lottery settings the loader reads.
        this.config = lotteryConfigLoader.getUnderlyingConfigManager();
        // Load additional config file for messages
        config.loadAdditionalConfig("messages.yaml", "messages");
    }

    /**
     * Constructor sharing an already created loader and its underlying configuration.
     */
    public ConfigManager(net.dalrador.craft.lottery.common.util.ConfigManager config, LotteryConfigLoader loader) {
        this.config = config;
        this.lotteryConfigLoader = loader;
        // The plugin comes from the loader, so this class and the loader cannot point at different
        // plugins. reload() needs it for the data folder and the logger.
        this.plugin = loader.getPlugin();
        config.loadAdditionalConfig("messages.yaml", "messages");
    }

    public FileConfiguration getConfig() {
        return config.getConfig();
    }

    public void saveConfig() {
        config.saveConfig();
    }

    /**
     * Get a message from the messages.yaml config file.
     * 
     * @param key The message key
     * @return The message string, or an empty string if missing
     */
    public String getMessage(String key) {
        // A missing key gives "" rather than null, so callers cannot tell a missing message from
        // one set to empty.
        return config.get("messages." + key, "");
    }

    /**
     * Get a validated message from the messages.yaml config file.
     * 
     * @param key The message key
     * @param defaultValue The default value if the key is missing
     * @param requiredPlaceholders Array of placeholders that must be present
     * @return The validated message string
     */
    public String getValidatedMessage(String key, String defaultValue, String[] requiredPlaceholders) {
        // The "messages." prefix is added here, so callers pass the bare key, the same as for
        // getMessage.
        return config.getValidatedMessage("messages." + key, defaultValue, requiredPlaceholders);
    }

    /**
     * Reloads the configuration files.
     *
     * @throws IllegalStateException if the configuration file is malformed
     */
    public void reload() {
        // First, validate the configuration file before reloading
        File cfgFile = new File(plugin.getDataFolder(), "config.yml");
        // With no config.yml on disk, the syntax check is skipped and the reload goes ahead.
        if (cfgFile.exists()) {
            // The file is parsed into a throwaway YamlConfiguration, so a syntax error aborts
            // before the live configuration is touched. The current settings stay in effect.
            try {
                // Read the file content and parse it to check for syntax errors
                String content = new String(Files.readAllBytes(cfgFile.toPath()));
                YamlConfiguration testConfig = new YamlConfiguration();
                testConfig.loadFromString(content);
            } catch (Exception e) {
                // The logger is checked for null before use, so the failure still reaches the
                // caller as an exception when there is no logger.
                if (plugin.getLogger() != null) {
                    plugin.getLogger().severe("Malformed config.yml detected. Reload aborted: " + e.getMessage());
                }
                // The parse error is kept as the cause. Callers of reload() must be ready for this
                // unchecked exception.
                throw new IllegalStateException("Malformed config.yml: " + e.getMessage(), e);
            }
        }

        // If validation passed, reload the config and the loader
        config.reload();
        // The loader's reload works on the same underlying instance that was just reloaded.
        lotteryConfigLoader.reload();
        // Reload messages file
        config.loadAdditionalConfig("messages.yaml", "messages");
    }

    public String getCurrencyType() {
        return lotteryConfigLoader.getCurrencyType();
    }
    
    public String getCurrencyItem() {
        return lotteryConfigLoader.getCurrencyItem();
    }
    
    public double getTicketPrice() {
        return lotteryConfigLoader.getTicketPrice();
    }

    public String getDrawCron() {
        return lotteryConfigLoader.getDrawCron();
    }
    
    public double getDrawPortion() {
        return lotteryConfigLoader.getDrawPortion();
    }
    
    public int getMinPlayers() {
        return lotteryConfigLoader.getMinPlayers();
    }
    
    public int getReminderMinutes() {
        return lotteryConfigLoader.getReminderMinutes();
    }
    
    public boolean shouldBroadcastWinners() {
        return lotteryConfigLoader.shouldBroadcastWinners();
    }
    
    public boolean shouldBroadcastReminders() {
        return lotteryConfigLoader.shouldBroadcastReminders();
    }

    public boolean isPerTicketBuffsEnabled() {
        return lotteryConfigLoader.isPerTicketBuffsEnabled();
    }

    public int getPerTicketSecondsPerTicket() {
        return lotteryConfigLoader.getPerTicketSecondsPerTicket();
    }

    public int getPerTicketRoundingUnitSeconds() {
        return lotteryConfigLoader.getPerTicketRoundingUnitSeconds();
    }

    /**
     * The Integer getters return null when the setting is absent, or when the loader rejected a
     * non-positive value.
     */
    public Integer getPerTicketMinPerPlayerSeconds() {
        return lotteryConfigLoader.getPerTicketMinPerPlayerSeconds();
    }

    public Integer getPerTicketMaxPerPlayerSeconds() {
        return lotteryConfigLoader.getPerTicketMaxPerPlayerSeconds();
    }

    public Integer getPerTicketGlobalPoolMinSeconds() {
        return lotteryConfigLoader.getPerTicketGlobalPoolMinSeconds();
    }

    public Integer getPerTicketGlobalPoolMaxSeconds() {
        return lotteryConfigLoader.getPerTicketGlobalPoolMaxSeconds();
    }

    public List<String> getPerTicketEffects() {
        return lotteryConfigLoader.getPerTicketEffects();
    }

    public boolean isPerTicketApplyToWinners() {
        return lotteryConfigLoader.isPerTicketApplyToWinners();
    }

    /**
     * Sets a configuration value in memory.
     */
    public void set(String key, Object value) {
        // This goes to the shared instance, so a later saveConfig() on this class writes it out.
        lotteryConfigLoader.set(key, value);
    }

    public boolean isMetricsEnabled() {
        return lotteryConfigLoader.isMetricsEnabled();
    }

    public boolean isVersionCheckEnabled() {
        return lotteryConfigLoader.isVersionCheckEnabled();
    }

    public boolean isVersionNotifyAdmin() {
        return lotteryConfigLoader.isVersionNotifyAdmin();
    }

    public String getVersionNotifyPermission() {
        return lotteryConfigLoader.getVersionNotifyPermission();
    }
}
