/*
 * Keeps global counters and per-player counters in memory as AtomicLong values inside concurrent
 * maps, and mirrors them into a DataManager under the "statistics" path. Each mutator updates a
 * map and then calls markDirty, while loadFromStorage and saveToStorage override the
 * AsyncDataStore hooks that read and write the stored tree. Without a DataManager the counters
 * live only in memory, and the load, save and force-save paths return early.
 */
package net.dalrador.craft.lottery.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Asynchronous statistics manager for persistent storage of counters.
 */
public class StatisticsManager extends AsyncDataStore {
    /**
     * One AtomicLong per key lets increments add in place, while setGlobal swaps in a fresh object
     * instead.
     */
    private final Map<String, AtomicLong> globalStats = new ConcurrentHashMap<>();
    /**
     * Outer key is the player id string and the inner map holds that player's counters, created on
     * first write.
     */
    private final Map<String, Map<String, AtomicLong>> playerStats = new ConcurrentHashMap<>();

    private final DataManager dataManager;

    public StatisticsManager() {
        super(0, "StatisticsManager"); // No auto-save by default
        this.dataManager = null;
    }

    public StatisticsManager(DataManager dataManager) {
        this(dataManager, DEFAULT_SAVE_INTERVAL_SECONDS);
    }

    public StatisticsManager(DataManager dataManager, long saveIntervalSeconds) {
        super(saveIntervalSeconds, "StatisticsManager");
        this.dataManager = dataManager;
        // Persistence is set up only when a store exists, because both storage hooks do nothing
        // without one.
        if (dataManager != null) {
            initializePersistence();
        }
    }

    public void incrementGlobal(String key, long value) {
        // computeIfAbsent starts a missing counter at 0, so incrementGlobal("draws", 5) on a new
        // key yields 5. A negative value lowers the count, and addAndGet wraps around on long
        // overflow.
        globalStats.computeIfAbsent(key, k -> new AtomicLong(0)).addAndGet(value);
        markDirty();
    }

    public void setGlobal(String key, long value) {
        globalStats.put(key, new AtomicLong(value));
        markDirty();
    }

    public long getGlobal(String key) {
        AtomicLong value = globalStats.get(key);
        // A missing key reads as 0, the same as a stored zero.
        return value != null ? value.get() : 0;
    }

    public void incrementPlayer(String playerId, String key, long value) {
        // Both levels are created on demand, so calling incrementPlayer("p1", "wins", 1) twice
        // gives getPlayer("p1", "wins") == 2.
        playerStats.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>())
                   .computeIfAbsent(key, k -> new AtomicLong(0)).addAndGet(value);
        markDirty();
    }

    public void setPlayer(String playerId, String key, long value) {
        playerStats.computeIfAbsent(playerId, k -> new ConcurrentHashMap<>()).put(key, new AtomicLong(value));
        markDirty();
    }

    public long getPlayer(String playerId, String key) {
        Map<String, AtomicLong> playerMap = playerStats.get(playerId);
        if (playerMap != null) {
            AtomicLong value = playerMap.get(key);
            return value != null ? value.get() : 0;
        }
        return 0;
    }

    /**
     * Returns a plain snapshot copy, so later increments do not show up in a map already returned.
     */
    public Map<String, Long> getAllGlobal() {
        Map<String, Long> result = new HashMap<>();
        globalStats.forEach((key, value) -> result.put(key, value.get()));
        return result;
    }

    public Map<String, Long> getAllPlayer(String playerId) {
        Map<String, Long> result = new HashMap<>();
        Map<String, AtomicLong> playerMap = playerStats.get(playerId);
        if (playerMap != null) {
            playerMap.forEach((key, value) -> result.put(key, value.get()));
        }
        return result;
    }

    public void clear() {
        globalStats.clear();
        playerStats.clear();
        if (dataManager != null) {
            // Passing null for the whole "statistics" path drops the stored tree. clearDirty then
            // discards any pending save flag for the now-empty maps.
            dataManager.set("statistics", null);
        }
        clearDirty();
    }

    @Override
    public boolean saveIfDirty() {
        // With no store there is nothing to write, so this reports false.
        if (dataManager == null) return false;
        return super.saveIfDirty();
    }

    @Override
    public void forceSave() {
        if (dataManager == null) return;
        super.forceSave();
    }

    @Override
    protected void loadFromStorage() {
        if (dataManager == null) return;

        // Load global statistics
        Object globalData = dataManager.get("statistics.global");
        // Values that are not maps are ignored, non-numeric entries are skipped, and numbers are
        // truncated by longValue, so 3.7 loads as 3.
        if (globalData instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> globalMap = (Map<String, Object>) globalData;
            for (Map.Entry<String, Object> entry : globalMap.entrySet()) {
                if (entry.getValue() instanceof Number) {
                    long value = ((Number) entry.getValue()).longValue();
                    globalStats.put(entry.getKey(), new AtomicLong(value));
                }
            }
        }

        // Load player statistics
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
                    // Replaces any in-memory map for that player id, while players absent from
                    // storage keep their current entries.
                    playerStats.put(entry.getKey(), playerAtomicMap);
                }
            }
        }
    }

    @Override
    protected void saveToStorage() {
        if (dataManager == null) return;

        // Save global statistics
        for (Map.Entry<String, AtomicLong> entry : globalStats.entrySet()) {
            // Only keys present in memory are written, one dotted path per counter. Nothing is
            // removed here, so stored entries missing from the maps stay in the store.
            dataManager.set("statistics.global." + entry.getKey(), entry.getValue().get());
        }

        // Save player statistics
        for (Map.Entry<String, Map<String, AtomicLong>> playerEntry : playerStats.entrySet()) {
            String playerId = playerEntry.getKey();
            for (Map.Entry<String, AtomicLong> statEntry : playerEntry.getValue().entrySet()) {
                dataManager.set("statistics.players." + playerId + "." + statEntry.getKey(), statEntry.getValue().get());
            }
        }
    }
}
