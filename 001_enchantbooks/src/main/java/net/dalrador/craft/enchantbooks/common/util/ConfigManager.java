package net.dalrador.craft.enchantbooks.common.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Centralized configuration manager for Enchant Books plugin
 * Handles creation, loading, and management of config files
 */
public class ConfigManager {
    private final JavaPlugin plugin;
    
    private FileConfiguration config;
    private final Map<String, Object> defaults = new HashMap<>();
    
    /**
     * Create a configuration manager for the specified plugin
     * @param plugin The main plugin instance
     */
    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Loading happens at construction, so defaults registered later with setDefault take
        // effect only on the next loadConfig or reload.
        loadConfig();
    }
    
    /**
     * Sets a default value for a configuration key
     * @param key The configuration key
     * @param defaultValue The default value
     */
    public void setDefault(String key, Object defaultValue) {
        defaults.put(key, defaultValue);
    }
    
    /**
     * Creates or loads the configuration file
     */
    public void loadConfig() {
        // Ensure plugin data directory exists
        File dataFolder = plugin.getDataFolder();
        if (dataFolder != null && !dataFolder.exists()) {
            // If the folder cannot be created, the method returns before any file is read or any
            // default is applied.
            if (!dataFolder.mkdirs()) {
                if (plugin.getLogger() != null) {
                    plugin.getLogger().severe("Failed to create plugin data directory: " + dataFolder.getAbsolutePath());
                }
                return;
            }
        }
        
        // Check if config.yml exists
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        boolean userConfigExists = configFile.exists();
        boolean userConfigLoadedSuccessfully = false;
        
        if (userConfigExists) {
            // User config exists - try to load it as-is; load, unlike loadConfiguration, throws on
            // a syntax error
            try {
                YamlConfiguration userConfig = new YamlConfiguration();
                userConfig.load(configFile);
                config = userConfig;
                userConfigLoadedSuccessfully = true;
                if (plugin.getLogger() != null) {
                    plugin.getLogger().info("Successfully loaded user config.yml");
                }
            } catch (Exception e) {
                // User config has YAML parsing errors
                logYamlParseError("config.yml", configFile.getAbsolutePath(), e.getMessage());
                
                // FALLBACK: Use embedded default config
                try {
                    java.io.InputStream defaultStream = plugin.getResource("config.yml");
                    if (defaultStream != null) {
                        config = YamlConfiguration.loadConfiguration(
                                new java.io.InputStreamReader(defaultStream));
                        if (plugin.getLogger() != null) {
                            plugin.getLogger().info("Loaded default config.yml from plugin JAR");
                        }
                    } else {
                        if (plugin.getLogger() != null) {
                            plugin.getLogger().severe("Could not load default config from JAR!");
                        }
                        config = new YamlConfiguration();
                    }
                } catch (Exception fallbackEx) {
                    if (plugin.getLogger() != null) {
                        plugin.getLogger().severe("Failed to load default config: " + fallbackEx.getMessage());
                    }
                    config = new YamlConfiguration();
                }
                // Don't save if the user config has parsing errors - preserve the broken file
            }
        } else {
            // Config doesn't exist, create default from embedded resource
            try {
                plugin.saveDefaultConfig();
                config = plugin.getConfig();
                if (plugin.getLogger() != null) {
                    plugin.getLogger().info("Created default config.yml");
                }
            } catch (Exception e) {
                if (plugin.getLogger() != null) {
                    plugin.getLogger().warning("Failed to create default config.yml: " + e.getMessage());
                }
                config = new YamlConfiguration();
            }
        }
        
        // Set any missing default values
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            // Only absent keys receive a default, so a user's value wins even when its type
            // differs. A repeated setDefault for the same key replaces the earlier default.
            if (!config.contains(entry.getKey())) {
                config.set(entry.getKey(), entry.getValue());
            }
        }
        
        // Save the updated config ONLY if:
        // 1. User config doesn't exist (we created it from defaults), OR
        // 2. User config loaded successfully
        // This prevents overwriting user's broken config file
        if (config != null && (!userConfigExists || userConfigLoadedSuccessfully)) {
            saveConfig();
        }
    }
    
    /**
     * Load an additional YAML configuration file and merge its keys into the main config.
     * Keys are added only when they are not already present in the main config to avoid
     * overwriting user settings. If a key exists in the main config, the additional value
     * is ignored.
     * @param fileName - name of file stored in plugin data folder (or resources)
     * @param prefix - optional prefix to prepend to keys from this file (can be null)
     */
    public void loadAdditionalConfig(String fileName, String prefix) {
        try {
            File cfgFile = new File(plugin.getDataFolder(), fileName);
            // saveResource with replace set to false copies the bundled file only when none is on
            // disk. A name missing from the JAR makes Bukkit throw here, which skips the whole
            // merge.
            if (!cfgFile.exists()) {
                // If missing, copy default from resources once (so admins can edit)
                plugin.saveResource(fileName, false);
            }

            FileConfiguration other = new YamlConfiguration();
            if (cfgFile.exists()) {
                try {
                    other.load(cfgFile);
                } catch (Exception e) {
                    // Parsing error in additional file - log and try to use default
                    logYamlParseError(fileName, cfgFile.getAbsolutePath(), e.getMessage());
                    // Try to load default from JAR
                    java.io.InputStream defaultStream = plugin.getResource(fileName);
                    if (defaultStream != null) {
                        other = YamlConfiguration.loadConfiguration(
                                new java.io.InputStreamReader(defaultStream));
                    }
                }
            } else {
                // If still missing, try to read embedded resource
                java.io.InputStream in = plugin.getResource(fileName);
                if (in != null) {
                    other = YamlConfiguration.loadConfiguration(new java.io.InputStreamReader(in));
                }
            }

            // Merge keys non-destructively
            for (String key : other.getKeys(true)) {
                 // Example: prefix "books" and key "rare.cost" become "books.rare.cost". An empty
                 // prefix is treated like null. Any key already present in the main config is left
                 // untouched.
                 String fullKey = (prefix != null && !prefix.isEmpty()) ? prefix + "." + key : key;
                 if (!config.contains(fullKey)) {
                     config.set(fullKey, other.get(key));
                 }
             }
 
             // Persist merged config
             saveConfig();
         } catch (Exception e) {
             // Every failure in the method ends here as a warning and is not rethrown. Keys merged
             // before the failure stay in memory.
             if (plugin.getLogger() != null) {
                 plugin.getLogger().warning("Failed to load additional config file '" + fileName + "': " + e.getMessage());
             }
         }
     }
    
    /**
     * Gets a value from the configuration
     * @param key The configuration key
     * @param type The expected type
     * @return The cast value, or null if not found or wrong type
     */
    public <T> T get(String key, Class<T> type) {
        Object value = config.get(key);
        // The match is on the runtime class, so a YAML integer asked for as Double.class gives
        // null rather than a converted number.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        return null;
    }
    
    /**
     * Gets a value from the configuration with a default fallback
     * @param key The configuration key
     * @param defaultValue The default value if key not found
     * @return The value or the default
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        // The cast is unchecked. A stored value of another type raises ClassCastException at the
        // caller's assignment, not here. The default is used only when the key is absent.
        Object value = config.get(key, defaultValue);
        return (T) value;
    }
    
    /**
     * Sets a value in the configuration
     * @param key The configuration key
     * @param value The value to set
     */
    public void set(String key, Object value) {
        config.set(key, value);
        // Every call saves, so n updates mean n saves.
        saveConfig();
    }
    
    /**
     * Reloads the configuration from disk
     */
    public void reload() {
        // First, validate the config file before attempting to reload
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (configFile.exists()) {
            try {
                // Try to parse the YAML to catch syntax errors that reloadConfig() might handle silently
                String content = new String(java.nio.file.Files.readAllBytes(configFile.toPath()));
                // Parsing the raw text with loadFromString surfaces invalid YAML as an exception
                // caught just below. The IllegalStateException thrown there lies outside the later
                // try, so it always reaches the caller, and the in-memory config stays as it was
                // before the reload.
                YamlConfiguration testConfig = new YamlConfiguration();
                testConfig.loadFromString(content); // This will throw if YAML is invalid
            } catch (Exception yamlEx) {
                // YAML parsing failed - notify user but DO NOT overwrite their file
                if (plugin.getLogger() != null) {
                    plugin.getLogger().severe("========================================");
                    plugin.getLogger().severe("YAML PARSING ERROR in config.yml! Reload aborted.");
                    plugin.getLogger().severe("Error details: " + yamlEx.getMessage());
                    plugin.getLogger().severe("");
                    plugin.getLogger().severe("Your config.yml file contains invalid YAML syntax.");
                    plugin.getLogger().severe("Please fix the YAML syntax and run the reload command again.");
                    plugin.getLogger().severe("Config file has been preserved at: " + configFile.getAbsolutePath());
                    plugin.getLogger().severe("========================================");
                }
                // Throw exception to inform caller
                throw new IllegalStateException("Malformed config.yml: " + yamlEx.getMessage(), yamlEx);
            }
        }
        
        try {
            plugin.reloadConfig();
            config = plugin.getConfig();
            // This runs after reloadConfig and assigns config again. Defaults are re-applied, and
            // saveConfig runs whenever the file parsed or was absent.
            loadConfig(); // This will add any missing defaults via saveConfig
        } catch (Exception e) {
            // If loadConfig fails, preserve user's config file without overwriting
            if (plugin.getLogger() != null) {
                plugin.getLogger().severe("Failed to reload config.yml: " + e.getMessage());
                plugin.getLogger().severe("Config file has been preserved. Please fix any YAML syntax errors and try again.");
            }
        }
    }
    
    /**
     * Gets a configuration value with validation
     * @param key The configuration key
     * @param defaultValue The default value
     * @param minValue Minimum allowed value (for numeric types)
     * @param maxValue Maximum allowed value (for numeric types)
     * @return The validated value, or default if invalid
     */
    public double getDouble(String key, double defaultValue, double minValue, double maxValue) {
        Object value = config.get(key, defaultValue);
        double result = defaultValue;
        
        if (value instanceof Number) {
            result = ((Number) value).doubleValue();
        }
        
        // Bounds are inclusive, and the default itself is never range-checked. Example: min 0, max
        // 1, stored 1.5 gives a warning and the default. A non-numeric value silently becomes the
        // default first.
        if (result < minValue || result > maxValue) {
            plugin.getLogger().warning("Configuration value for '" + key + "' (" + result + 
                ") is out of bounds [" + minValue + ", " + maxValue + "]. Using default: " + defaultValue);
            result = defaultValue;
        }
        
        return result;
    }
    
    /**
     * Gets an integer configuration value with validation
     * @param key The configuration key
     * @param defaultValue The default value
     * @param minValue Minimum allowed value
     * @param maxValue Maximum allowed value
     * @return The validated value, or default if invalid
     */
    public int getInt(String key, int defaultValue, int minValue, int maxValue) {
        Object value = config.get(key, defaultValue);
        int result = defaultValue;
        
        if (value instanceof Number) {
            // intValue truncates, so 2.9 becomes 2. A long outside int range wraps before the
            // bounds check.
            result = ((Number) value).intValue();
        }
        
        if (result < minValue || result > maxValue) {
            plugin.getLogger().warning("Configuration value for '" + key + "' (" + result + 
                ") is out of bounds [" + minValue + ", " + maxValue + "]. Using default: " + defaultValue);
            result = defaultValue;
        }
        
        return result;
    }
    
    /**
     * Gets a string configuration value with validation
     * @param key The configuration key
     * @param defaultValue The default value
     * @param allowedValues Array of allowed string values
     * @return The validated value, or default if invalid
     */
    public String getString(String key, String defaultValue, String[] allowedValues) {
        Object value = config.get(key, defaultValue);
        String result = defaultValue;
        
        if (value instanceof String) {
            result = (String) value;
        }
        
        // Check if value is in allowed list
        boolean isAllowed = false;
        // The comparison is exact and case-sensitive. An empty array rejects every value and
        // returns the default. A non-string value has already been replaced by the default before
        // this loop.
        for (String allowed : allowedValues) {
            if (allowed.equals(result)) {
                isAllowed = true;
                break;
            }
        }
        
        if (!isAllowed) {
            plugin.getLogger().warning("Configuration value for '" + key + "' ('" + result + 
                "') is not in allowed values " + java.util.Arrays.toString(allowedValues) + 
                ". Using default: '" + defaultValue + "'");
            result = defaultValue;
        }
        
        return result;
    }
    
    /**
     * Gets a positive number configuration value (must be > 0)
     * @param key The configuration key
     * @param defaultValue The default value
     * @return The validated positive value, or default if invalid
     */
    public double getPositiveDouble(String key, double defaultValue) {
        // Double.MIN_VALUE is the smallest positive double, so 0.0 and negatives fail the lower
        // bound while any positive value passes.
        return getDouble(key, defaultValue, Double.MIN_VALUE, Double.MAX_VALUE);
    }
    
    /**
     * Gets a positive integer configuration value (must be > 0)
     * @param key The configuration key
     * @param defaultValue The default value
     * @return The validated positive value, or default if invalid
     */
    public int getPositiveInt(String key, int defaultValue) {
        Object value = config.get(key, defaultValue);
        int result = defaultValue;
        
        if (value instanceof Number) {
            result = ((Number) value).intValue();
        }
        
        // Truncation comes first: a stored 0.5 becomes 0 and is rejected.
        if (result <= 0) {
            plugin.getLogger().warning("Configuration value for '" + key + "' (" + result + 
                ") must be positive. Using default: " + defaultValue);
            result = defaultValue;
        }
        
        return result;
    }
    
    /**
     * Gets a non-negative integer configuration value (must be >= 0)
     * @param key The configuration key
     * @param defaultValue The default value
     * @return The validated non-negative value, or default if invalid
     */
    public int getNonNegativeInt(String key, int defaultValue) {
        Object value = config.get(key, defaultValue);
        int result = defaultValue;
        
        if (value instanceof Number) {
            result = ((Number) value).intValue();
        }
        
        // Truncation comes first: a stored -0.5 becomes 0 and is accepted.
        if (result < 0) {
            plugin.getLogger().warning("Configuration value for '" + key + "' (" + result + 
                ") must be non-negative. Using default: " + defaultValue);
            result = defaultValue;
        }
        
        return result;
    }
    
    /**
     * Gets a boolean configuration value with type coercion
     * @param key The configuration key
     * @param defaultValue The default value
     * @return The boolean value, or default if invalid
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = config.get(key, defaultValue);
        
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        
        if (value instanceof String) {
            // Matching happens after lowercasing, so "YES" and "On" count. Any other string, such
            // as "maybe", falls through to the default without a warning.
            String strValue = ((String) value).toLowerCase();
            if ("true".equals(strValue) || "yes".equals(strValue) || "on".equals(strValue) || "1".equals(strValue)) {
                return true;
            } else if ("false".equals(strValue) || "no".equals(strValue) || "off".equals(strValue) || "0".equals(strValue)) {
                return false;
            }
        }
        
        if (value instanceof Number) {
            // Truncation applies, so 0.5 gives false and 2 gives true.
            return ((Number) value).intValue() != 0;
        }
        
        return defaultValue;
    }
    
    /**
     * Writes the configuration this manager holds to config.yml
     */
    public void saveConfig() {
        try {
            config.save(new File(plugin.getDataFolder(), "config.yml"));
        } catch (java.io.IOException e) {
            if (plugin.getLogger() != null) {
                plugin.getLogger().severe("Failed to save config.yml: " + e.getMessage());
            }
        }
    }

    /**
     * Gets the underlying FileConfiguration
     * @return The FileConfiguration
     */
    public FileConfiguration getConfig() {
        return config;
    }

    /**
     * Check whether a YAML file at the given path can be parsed by Bukkit's YamlConfiguration.
     * Returns true if parsed successfully or if file does not exist.
     */
    public static boolean isYamlParsable(File cfgFile) {
        // A null or missing file counts as parsable.
        if (cfgFile == null || !cfgFile.exists()) return true;
        try {
            new YamlConfiguration().load(cfgFile);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Validates a message template to ensure it contains required placeholders
     * @param key The message key
     * @param message The message template
     * @param requiredPlaceholders Array of required placeholder names (without braces)
     * @return true if valid, false if missing required placeholders
     */
    public boolean validateMessage(String key, String message, String[] requiredPlaceholders) {
        if (message == null || message.trim().isEmpty()) {
            if (plugin.getLogger() != null) {
                plugin.getLogger().warning("Message '" + key + "' is empty or null");
            }
            return false;
        }
        
        for (String placeholder : requiredPlaceholders) {
            // Only the braces are escaped. The placeholder name goes into the regex as is. The
            // first missing placeholder ends the check, and an empty array accepts any non-blank
            // message.
            String placeholderPattern = "\\{" + placeholder + "\\}";
            if (!message.matches("(?s).*" + placeholderPattern + ".*")) {
                if (plugin.getLogger() != null) {
                    plugin.getLogger().warning("Message '" + key + "' is missing required placeholder '{" + placeholder + "}'");
                }
                return false;
            }
        }
        
        return true;
    }

    /**
     * Gets a message from config with validation
     * @param key The configuration key
     * @param defaultValue The default message
     * @param requiredPlaceholders Array of required placeholder names (without braces)
     * @return The message, or default if validation fails
     */
    public String getValidatedMessage(String key, String defaultValue, String[] requiredPlaceholders) {
        String message = get(key, defaultValue);
        // The default message is returned without being validated.
        if (!validateMessage(key, message, requiredPlaceholders)) {
            if (plugin.getLogger() != null) {
                plugin.getLogger().warning("Using default message for '" + key + "'");
            }
            return defaultValue;
        }
        return message;
    }

    /**
     * Gets a URL from config with validation
     * @param key The configuration key
     * @param defaultValue The default URL
     * @return The validated URL, or default if invalid
     */
    public String getUrl(String key, String defaultValue) {
        Object value = config.get(key, defaultValue);
        String result = defaultValue;
        
        if (value instanceof String) {
            result = (String) value;
        }
        
        if (result != null && !result.trim().isEmpty()) {
            // Simple URL validation - check it starts with http:// or https://
            String trimmed = result.trim();
            // The value is trimmed before the checks and returned trimmed. The default is returned
            // exactly as given, without these checks.
            if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
                // Try to create URI to validate the format
                try {
                    java.net.URI.create(trimmed);
                    return trimmed;
                } catch (Exception e) {
                    // Not a valid URI, fall back to the default below
                }
            }
        }
        
        // This is also reached when the key is absent and the default is null or blank. The
        // warning then prints that value.
        if (plugin.getLogger() != null) {
            plugin.getLogger().warning("Configuration value for '" + key + "' ('" + result + 
                "') is not a valid URL. Using default: '" + defaultValue + "'");
        }
        return defaultValue;
    }
    
    /**
     * Logs a YAML parsing error with detailed information and instructions
     * @param fileName - Name of the config file (e.g., "config.yml")
     * @param filePath - Full path to the config file
     * @param errorDetails - Detailed error message from YAML parser
     */
    private void logYamlParseError(String fileName, String filePath, String errorDetails) {
        // With no logger nothing is reported, but the caller still goes on to its fallback.
        if (plugin.getLogger() == null) return;
        
        plugin.getLogger().severe("========================================");
        plugin.getLogger().severe("YAML PARSING ERROR in " + fileName + "!");
        plugin.getLogger().severe("Error details: " + errorDetails);
        plugin.getLogger().severe("");
        plugin.getLogger().severe("Your " + fileName + " file contains invalid YAML syntax.");
        plugin.getLogger().severe("Common issues:");
        plugin.getLogger().severe("- Missing quotes around values with special characters");
        plugin.getLogger().severe("- Incorrect indentation (use spaces, not tabs)");
        plugin.getLogger().severe("- Unmatched quotes or brackets");
        plugin.getLogger().severe("- Invalid characters in keys or values");
        plugin.getLogger().severe("");
        plugin.getLogger().severe("YOUR CONFIG FILE HAS BEEN PRESERVED at:");
        plugin.getLogger().severe(filePath);
        plugin.getLogger().severe("Please fix the YAML syntax and restart the server.");
        plugin.getLogger().severe("Using default " + fileName + " from plugin JAR for now.");
        plugin.getLogger().severe("========================================");
    }
}
