package net.dalrador.craft.enchantbooks.common.util;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Simple data manager for storing custom YAML data files.
 * Useful for tracking player progress, statistics, or custom plugin data.
 *
 * Supports two modes:
 * - Manual save only (saveInterval = 0): data saved only when saveData() or forceSave() is called
 * - Periodic async save (saveInterval > 0): data saved automatically on a schedule
 */
public class DataManager extends AsyncDataStore {

    private final JavaPlugin plugin;
    private final String fileName;
    private File dataFile;
    private YamlConfiguration dataConfig;
    private final Object dataLock = new Object();

    /**
     * Creates a data manager that saves periodically every 60 seconds.
     * Use saveData() or forceSave() to persist changes immediately.
     *
     * @param plugin The plugin instance
     * @param fileName The data file name (e.g., "playerdata.yml")
     */
    public DataManager(JavaPlugin plugin, String fileName) {
        // Loading runs before startPeriodicSave() so a scheduled save never finds dataFile or
        // dataConfig unset.
        super(DEFAULT_SAVE_INTERVAL_SECONDS, "DataManager-" + fileName);
        this.plugin = plugin;
        this.fileName = fileName;
        loadData();
        startPeriodicSave();
    }

    /**
     * Creates a data manager with optional periodic saving.
     *
     * @param plugin The plugin instance
     * @param fileName The data file name (e.g., "playerdata.yml")
     * @param saveIntervalSeconds Seconds between automatic saves (0 = manual save only)
     */
    public DataManager(JavaPlugin plugin, String fileName, int saveIntervalSeconds) {
        // Negative intervals behave like zero, so no periodic save is started.
        super(saveIntervalSeconds, "DataManager-" + fileName);
        this.plugin = plugin;
        this.fileName = fileName;
        loadData();

        // Only start periodic save if interval > 0
        if (saveIntervalSeconds > 0) {
            startPeriodicSave();
        }
    }

    /**
     * Load data file from disk.
     */
    public void loadData() {
        synchronized (dataLock) {
            dataFile = new File(plugin.getDataFolder(), fileName);

            // Ensure parent directory exists (handles subdirectories in filename)
            File parentDir = dataFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    plugin.getLogger().severe("Failed to create data directory: " + parentDir.getAbsolutePath());
                    // If the directory cannot be created, an empty config keeps get and set
                    // working in memory. dataFile still points at the intended path.
                    dataConfig = new YamlConfiguration();
                    return;
                }
            }

            if (!dataFile.exists()) {
                // Copies the bundled resource of the same name without overwriting. This only
                // happens when no file exists yet; with no such resource the data starts empty.
                try {
                    plugin.saveResource(fileName, false);
                } catch (IllegalArgumentException ignored) {
                }
            }

            // Bukkit returns an empty configuration for a missing or unreadable file rather than
            // throwing.
            dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        }
    }

    @Override
    protected void loadFromStorage() {
        loadData();
    }

    @Override
    protected void saveToStorage() {
        // Shares dataLock with set and get, so a save never writes a half-applied update.
        synchronized (dataLock) {
            try {
                // Ensure parent directory exists before saving
                File parentDir = dataFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    if (!parentDir.mkdirs()) {
                        plugin.getLogger().severe("Failed to create data directory: " + parentDir.getAbsolutePath());
                        return;
                    }
                }

                dataConfig.save(dataFile);
            } catch (IOException e) {
                // Save failures are only logged, and the in-memory data is kept.
                plugin.getLogger().severe("Failed to save " + fileName + ": " + e.getMessage());
            }
        }
    }

    /**
     * Save data for this manager immediately.
     */
    public void saveData() {
        forceSave();
    }

    /**
     * Get the data configuration.
     */
    public YamlConfiguration getConfig() {
        return dataConfig;
    }

    /**
     * Set a value in the data file.
     *
     * @param key Data key
     * @param value Value to set
     */
    public void set(String key, Object value) {
        synchronized (dataLock) {
            dataConfig.set(key, value);
            markDirty();
        }
    }

    /**
     * Get a value from the data file.
     *
     * @param key Data key
     * @return Value or null
     */
    public Object get(String key) {
        synchronized (dataLock) {
            return dataConfig.get(key);
        }
    }

    /**
     * Get a value from the data file with default.
     *
     * @param key Data key
     * @param defaultValue Default value
     * @return Value or default
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        synchronized (dataLock) {
            Object value = dataConfig.get(key, defaultValue);
            // The cast is unchecked. A stored value of another type fails with ClassCastException
            // where the caller uses it, not here.
            return (T) value;
        }
    }

    /**
     * Check if data exists for a key.
     *
     * @param key Data key
     * @return true if exists
     */
    public boolean contains(String key) {
        synchronized (dataLock) {
            return dataConfig.contains(key);
        }
    }
}
