/*
 * Keeps lottery state in a YAML-backed key/value store: per-player ticket counts and winnings, a
 * global draw counter and current pot, pending potion-effect buffs, and long-valued statistics.
 * Every method builds a dotted key path and delegates to the wrapped common DataManager's get,
 * set, saveData or shutdown, so this class keeps no state beyond that store. Increments read then
 * write through get and set, and no setter saves, so callers decide when saveData runs.
 */
package net.dalrador.craft.lottery.managers;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class DataManager {
    private final net.dalrador.craft.lottery.common.util.DataManager data;
    
    public DataManager(JavaPlugin plugin) {
        // Backs the store with data.yml, while the other constructor shares a store created
        // elsewhere so both see the same values.
        this.data = new net.dalrador.craft.lottery.common.util.DataManager(plugin, "data.yml");
    }
    
    /**
     * Creates a manager around an existing data store.
     */
    public DataManager(net.dalrador.craft.lottery.common.util.DataManager dataManager) {
        this.data = dataManager;
    }
    
    public void addPlayerTickets(String playerName, int amount) {
        String key = "players." + playerName + ".tickets";
        // A missing entry reads as 0, so a first purchase of 3 stores 3 and a later purchase of 2
        // stores 5; a negative amount lowers the count with no floor at zero.
        int current = data.get(key, 0);
        data.set(key, current + amount);
    }
    
    public int getPlayerTickets(String playerName) {
        return data.get("players." + playerName + ".tickets", 0);
    }
    
    public void addPlayerWins(String playerName, double amount) {
        String key = "players." + playerName + ".wins";
        // Winnings add up as doubles with 0.0 for a missing entry, so 150.0 then 75.5 stores
        // 225.5.
        double current = data.get(key, 0.0);
        data.set(key, current + amount);
    }
    
    public double getPlayerWins(String playerName) {
        return data.get("players." + playerName + ".wins", 0.0);
    }
    
    public void incrementTotalDraws() {
        // With no stored value the first call stores 1.
        int current = data.get("global.total_draws", 0);
        data.set("global.total_draws", current + 1);
    }
    
    public int getTotalDraws() {
        return data.get("global.total_draws", 0);
    }
    
    public void setCurrentPot(double amount) {
        data.set("global.current_pot", amount);
    }
    
    public double getCurrentPot() {
        return data.get("global.current_pot", 0.0);
    }
    
    public void saveData() {
        data.saveData();
    }
    
    public void shutdown() {
        data.shutdown();
    }

    // ===== Pending Buffs =====
    public void setPendingBuffs(String playerName, List<String> effects) {
        String key = "pending_buffs." + playerName + ".effects";
        data.set(key, effects);
        // Records the time of the call in epoch milliseconds next to the effect list; nothing in
        // this class reads it back.
        data.set("pending_buffs." + playerName + ".timestamp", System.currentTimeMillis());
    }

    public List<String> getPendingBuffs(String playerName) {
        // Returns null rather than an empty list when no buffs are stored, so callers must check
        // for null.
        return data.get("pending_buffs." + playerName + ".effects", null);
    }

    public void clearPendingBuffs(String playerName) {
        data.set("pending_buffs." + playerName + ".effects", null);
        data.set("pending_buffs." + playerName + ".timestamp", null);
    }
    
    // ===== Statistics =====
    
    /**
     * Sets a global statistic value.
     */
    public void setGlobalStatistic(String key, long value) {
        data.set("statistics.global." + key, value);
    }
    
    /**
     * Gets a global statistic value.
     */
    public long getGlobalStatistic(String key) {
        return data.get("statistics.global." + key, 0L);
    }
    
    /**
     * Increments a global statistic value.
     */
    public void incrementGlobalStatistic(String key, long amount) {
        // Reads through getGlobalStatistic, so an absent statistic counts from 0L and adding 5 to
        // a missing key stores 5.
        long current = getGlobalStatistic(key);
        setGlobalStatistic(key, current + amount);
    }
    
    /**
     * Sets a player-specific statistic value.
     */
    public void setPlayerStatistic(String playerId, String key, long value) {
        // Player statistics are keyed by playerId, while tickets, wins and buffs use playerName,
        // so the two groups sit under separate keys.
        data.set("statistics.players." + playerId + "." + key, value);
    }
    
    /**
     * Gets a player-specific statistic value.
     */
    public long getPlayerStatistic(String playerId, String key) {
        return data.get("statistics.players." + playerId + "." + key, 0L);
    }
    
    /**
     * Increments a player-specific statistic value.
     */
    public void incrementPlayerStatistic(String playerId, String key, long amount) {
        long current = getPlayerStatistic(playerId, key);
        setPlayerStatistic(playerId, key, current + amount);
    }
    
    /**
     * Gets the underlying DataManager instance for direct access if needed.
     */
    public net.dalrador.craft.lottery.common.util.DataManager getData() {
        return data;
    }
}
