package net.dalrador.craft.enchantbooks.managers;

import net.dalrador.craft.enchantbooks.common.util.ConfigManager;

import org.bukkit.ChatColor;

public class EnchantBooksConfig {

    private final ConfigManager config;

    public EnchantBooksConfig(ConfigManager config) {
        this.config = config;
        // Defaults are registered in the constructor, so they exist before any getter is called.
        setDefaults();
    }

    private void setDefaults() {
        config.setDefault("admin-permission", "enchantbooks.admin");

        // Settings
        config.setDefault("settings.max-enchantment-level", 5);

        // Anvil settings
        config.setDefault("anvil.base-cost", 10);
    }

    public String getAdminPermission() {
        return config.get("admin-permission", "enchantbooks.admin");
    }

    public int getMaxEnchantmentLevel() {
        // The fallbacks here must match the values registered in setDefaults (5 and 10).
        return config.getPositiveInt("settings.max-enchantment-level", 5);
    }

    public int getAnvilBaseCost() {
        return config.getPositiveInt("anvil.base-cost", 10);
    }

    /**
     * Reloads the configuration from disk.
     */
    public void reload() {
        config.reload();
    }

    /**
     * Gets a message from config with color codes translated.
     */
    public String getMessage(String key) {
        // A missing key gives an empty message, which is returned as is.
        String message = config.get("messages." + key, "");
        return translateColorCodes(message);
    }

    public String getMessage(String key, Object... args) {
        String message = config.get("messages." + key, "");
        for (int i = 0; i < args.length; i++) {
            // Placeholders are positional. For example, "{0} conflicts with {1}" with ("Frost",
            // "Fire") gives "Frost conflicts with Fire". A placeholder with no matching argument
            // stays literal. Because substitution runs before colour translation, & codes inside
            // arguments are translated too.
            message = message.replace("{" + i + "}", args[i].toString());
        }
        return translateColorCodes(message);
    }

    /**
     * Translates color codes in a message string.
     * Converts & color codes to Bukkit color codes (§).
     */
    public static String translateColorCodes(String message) {
        // Null and empty strings are returned unchanged.
        if (message == null || message.isEmpty()) {
            return message;
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Gets a raw string value from config with a default value.
     * Use this for localizable strings that come from config.
     *
     * @param path Config path (e.g., "messages.enchantment-applied")
     * @param defaultValue Default string if config value not found
     * @return Config value or default
     */
    public String getString(String path, String defaultValue) {
        return config.get(path, defaultValue);
    }

    /**
     * Gets an integer value from config.
     */
    public int getInt(String path, int defaultValue) {
        // Bounds span the whole int range, so no value is ever clamped.
        return config.getInt(path, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Gets a double value from config.
     */
    public double getDouble(String path, double defaultValue) {
        // Double.MIN_VALUE is the smallest positive value, so the full range starts at -Double.MAX_VALUE
        return config.getDouble(path, defaultValue, -Double.MAX_VALUE, Double.MAX_VALUE);
    }

    /**
     * Gets a boolean value from config.
     */
    public boolean getBoolean(String path, boolean defaultValue) {
        return config.getBoolean(path, defaultValue);
    }
}
