package net.dalrador.craft.enchantbooks.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Centralized manager for tracking plugin statistics.
 * Provides thread-safe collection and aggregation of metrics across all plugin components.
 *
 * <p>Features:</p>
 * <ul>
 *   <li>Global statistics (aggregated across all players)</li>
 *   <li>Per-player statistics keyed by player id</li>
 *   <li>Thread-safe operations using ConcurrentHashMap and AtomicLong</li>
 *   <li>Optional DataManager integration for persistence (if enabled, statistics
 *       are saved/loaded using the DataManager)</li>
 *   <li>Efficient retrieval of statistics</li>
 * </ul>
 */
public class StatisticsManager extends AsyncDataStore {

    // Global statistics: key -> count
    private final Map<String, AtomicLong> globalStats = new ConcurrentHashMap<>();

    // Per-player statistics: playerId -> (key -> count)
    private final Map<String, Map<String, AtomicLong>> playerStats = new ConcurrentHashMap<>();

    // Optional DataManager for persistent storage
    private final DataManager dataManager;

    /**
     * Creates a StatisticsManager without persistence (in-memory only).
     */
    public StatisticsManager() {
        // With no DataManager, the save and load overrides below return early, so nothing is ever
        // read or written.
        super(0, "StatisticsManager");
        this.dataManager = null;
    }

    /**
     * Creates a StatisticsManager with DataManager persistence.
     * Uses default 60-second auto-save interval.
     *
     * @param dataManager DataManager instance for persistent storage
     */
    public StatisticsManager(DataManager dataManager) {
        // Defaults to a 60-second auto-save interval.
        this(dataManager, DEFAULT_SAVE_INTERVAL_SECONDS);
    }

    /**
     * Creates a StatisticsManager with DataManager persistence and custom interval.
     *
     * @param dataManager DataManager instance for persistent storage
     * @param saveIntervalSeconds Interval in seconds between auto-saves
     */
    public StatisticsManager(DataManager dataManager, long saveIntervalSeconds) {
        super(saveIntervalSeconds, "StatisticsManager");
        this.dataManager = dataManager;

        // Persistence is set up only when a DataManager is present. Passing null keeps the
        // instance in-memory only.
        if (dataManager != null) {
            initializePersistence();
        }
    }

    /**
     * Increments a global statistic by a specific amount.
     *
     * @param key The statistic key
     * @param amount The amount to increment by
     */
    public void incrementGlobal(String key, long amount) {
        // computeIfAbsent plus addAndGet lets concurrent increments of one key accumulate on a
        // single counter. A negative amount decrements.
        globalStats.computeIfAbsent(key, k -> new AtomicLong(0)).addAndGet(amount);
        markDirty();
    }

    /**
     * Sets a global statistic to a specific value.
     *
     * @param key The statistic key
     * @param value The value to set
     */
    public void setGlobal(String key, long value) {
        // Puts a new counter in place of any accumulated value for the key.
        globalStats.put(key, new AtomicLong(value));
        markDirty();
    }

    /**
     * Gets a global statistic value.
     *
     * @param key The statistic key
     * @return The current value, or 0 if not set
     */
    public long getGlobal(String key) {
        AtomicLong value = globalStats.get(key);
        // An unknown key reads as 0, which cannot be told apart from a stored 0.
        return value != null ? value.get() : 0;
    }

    /**
     * Increments a per-player statistic by a specific amount.
     *
     * @param playerId The player's id
     * @param key The statistic key
     * @param amount The amount to increment by
     */
    public void incrementPlayer(String playerId, String key, long amount) {
        // The per-player map is also concurrent, so different threads can update stats for the
        // same player.
        playerStats.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                   .computeIfAbsent(key, k -> new AtomicLong(0))
                   .addAndGet(amount);
        markDirty();
    }

    /**
     * Sets a per-player statistic to a specific value.
     *
     * @param playerId The player's id
     * @param key The statistic key
     * @param value The value to set
     */
    public void setPlayer(String playerId, String key, long value) {
        // Creates the player's map on first use, as incrementPlayer does.
        playerStats.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                   .put(key, new AtomicLong(value));
        markDirty();
    }

    /**
     * Gets a per-player statistic value.
     *
     * @param playerId The player's id
     * @param key The statistic key
     * @return The current value, or 0 if not set
     */
    public long getPlayer(String playerId, String key) {
        Map<String, AtomicLong> playerMap = playerStats.get(playerId);
        if (playerMap != null) {
            AtomicLong value = playerMap.get(key);
            return value != null ? value.get() : 0;
        }
        return 0;
    }

    /**
     * Gets all global statistics as a map.
     * Returns a snapshot copy to avoid concurrent modification issues.
     *
     * @return Map of statistic keys to values
     */
    public Map<String, Long> getAllGlobal() {
        // Counters are read one at a time. While writers are active, the copy is not a single
        // point-in-time view across keys.
        Map<String, Long> result = new HashMap<>();
        globalStats.forEach((key, value) -> result.put(key, value.get()));
        return result;
    }

    /**
     * Gets all per-player statistics as a map.
     * Returns a snapshot copy to avoid concurrent modification issues.
     *
     * @param playerId The player's id
     * @return Map of statistic keys to values
     */
    public Map<String, Long> getAllPlayer(String playerId) {
        Map<String, Long> result = new HashMap<>();
        Map<String, AtomicLong> playerMap = playerStats.get(playerId);
        if (playerMap != null) {
            // Returns an empty map, never null, for a player with no stats.
            playerMap.forEach((key, value) -> result.put(key, value.get()));
        }
        return result;
    }

    /**
     * Clears all statistics (memory and storage if configured).
     */
    public void clear() {
        globalStats.clear();
        playerStats.clear();

        if (dataManager != null) {
            // Writes null at "statistics", the common parent of both paths read in
            // loadFromStorage.
            dataManager.set("statistics", null);
        }
        // Memory and storage have both just been emptied, so there is nothing pending to save.
        clearDirty();
    }

    @Override
    public boolean saveIfDirty() {
        // Reports false without calling the base class when there is no storage.
        if (dataManager == null) {
            return false; // In-memory only, nothing to save
        }
        return super.saveIfDirty();
    }

    @Override
    public void forceSave() {
        if (dataManager == null) {
            return; // In-memory only, nothing to save
        }
        super.forceSave();
    }

    @Override
    protected void loadFromStorage() {
        if (dataManager == null) {
            return; // In-memory only, nothing to load
        }

        // Load global stats
        Object globalData = dataManager.get("statistics.global");
        // Only Number values are loaded and others are skipped. longValue() truncates a decimal
        // such as 3.9 to 3.
        if (globalData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> globalMap = (Map<String, Object>) globalData;
            for (Map.Entry<String, Object> entry : globalMap.entrySet()) {
                if (entry.getValue() instanceof Number) {
                    long value = ((Number) entry.getValue()).longValue();
                    // Loaded entries overwrite same-named keys in memory and leave other keys
                    // untouched.
                    globalStats.put(entry.getKey(), new AtomicLong(value));
                }
            }
        }

        // Load per-player stats
        Object playerData = dataManager.get("statistics.players");
        if (playerData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> playerMap = (Map<String, Object>) playerData;
            for (Map.Entry<String, Object> entry : playerMap.entrySet()) {
                if (entry.getValue() instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> playerStatsMap = (Map<String, Object>) entry.getValue();
                    Map<String, AtomicLong> playerAtomicMap = new ConcurrentHashMap<>();
                    for (Map.Entry<String, Object> statEntry : playerStatsMap.entrySet()) {
                        if (statEntry.getValue() instanceof Number) {
                            long value = ((Number) statEntry.getValue()).longValue();
                            playerAtomicMap.put(statEntry.getKey(), new AtomicLong(value));
                        }
                    }
                    // Replaces the player's whole in-memory map with the loaded one.
                    playerStats.put(entry.getKey(), playerAtomicMap);
                }
            }
        }
    }

    @Override
    protected void saveToStorage() {
        if (dataManager == null) {
            return; // In-memory only, nothing to save
        }

        // Save global stats
        for (Map.Entry<String, AtomicLong> entry : globalStats.entrySet()) {
            // Stat keys and player ids become dotted path segments, so they must not contain dots.
            // "a.b" would be stored as a nested section and read back as a map, which the loader
            // skips.
            dataManager.set("statistics.global." + entry.getKey(), entry.getValue().get());
        }

        // Save per-player stats
        for (Map.Entry<String, Map<String, AtomicLong>> playerEntry : playerStats.entrySet()) {
            String playerId = playerEntry.getKey();
            for (Map.Entry<String, AtomicLong> statEntry : playerEntry.getValue().entrySet()) {
                dataManager.set("statistics.players." + playerId + "." + statEntry.getKey(),
                              statEntry.getValue().get());
            }
        }
    }
}
