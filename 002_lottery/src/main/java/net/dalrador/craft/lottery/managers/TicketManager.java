package net.dalrador.craft.lottery.managers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the current cycle's tickets in memory, keyed by UUID. Tickets loaded from data stay keyed
 * by name until that player joins.
 */
public class TicketManager {

    private final JavaPlugin plugin;
    private final DataManager dataManager;

    // Memory-only ticket storage for current lottery cycle
    private final Map<UUID, Integer> currentTickets = new ConcurrentHashMap<>();
    // Track player names to UUIDs mapping for this lottery cycle
    private final Map<String, UUID> playerNames = new ConcurrentHashMap<>();

    // Tickets loaded by name, waiting for the player's UUID to be known
    private final Map<String, Integer> pendingTicketsByName = new ConcurrentHashMap<>();

    public TicketManager(JavaPlugin plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
        // Persisted tickets are reloaded as pending every time a TicketManager is created.
        loadTicketsFromData();
    }

    /**
     * Load existing tickets from dataManager as pending tickets for this lottery cycle
     */
    protected void loadTicketsFromData() {
        // Load existing player tickets into memory for this cycle
        if (dataManager != null && dataManager.getData() != null && dataManager.getData().getConfig() != null) {
            YamlConfiguration config = dataManager.getData().getConfig();
            if (config.contains("players")) {
                // Only direct player keys are read, and entries with zero or fewer tickets are
                // skipped.
                for (String playerName : config.getConfigurationSection("players").getKeys(false)) {
                    int tickets = dataManager.getPlayerTickets(playerName);
                    if (tickets > 0) {
                        // Store the tickets for this player (will be matched to UUID when they join)
                        pendingTicketsByName.put(playerName, tickets);
                        if (plugin != null && plugin.getLogger() != null) {
                            plugin.getLogger().info("Loaded " + tickets + " tickets for player " + playerName + " (pending UUID resolution)");
                        }
                    }
                }
            }
        }
    }

    /**
     * Handle player join event - transfer pending tickets to UUID-based storage
     */
    public void handlePlayerJoin(Player player) {
        String playerName = player.getName();
        UUID playerUUID = player.getUniqueId();

        // Check if this player has pending tickets
        if (pendingTicketsByName.containsKey(playerName)) {
            // Names match exactly and case-sensitively. Removing the entry means pending tickets
            // transfer only once.
            int tickets = pendingTicketsByName.remove(playerName);
            // Added to any count already held under this UUID, such as tickets bought since a
            // reload while the player stayed online.
            currentTickets.merge(playerUUID, tickets, Integer::sum);
            playerNames.put(playerName, playerUUID);

            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Transferred " + tickets + " tickets for player " + playerName + " (UUID: " + playerUUID + ")");
            }
        }
    }

    /**
     * Buy tickets for a player
     */
    public void buyTickets(UUID playerId, String playerName, int amount) {
        // Store in memory for current lottery cycle
        currentTickets.compute(playerId, (k, v) -> v == null ? amount : v + amount);
        // Each name maps to one UUID, and buying under a name already mapped replaces that UUID.
        playerNames.put(playerName, playerId);

        // Also persist to the data files
        dataManager.addPlayerTickets(playerName, amount);
    }

    /**
     * Get tickets for a specific player
     */
    public int getTickets(UUID playerId) {
        return currentTickets.getOrDefault(playerId, 0);
    }

    /**
     * Get tickets for a player by name
     */
    public int getTicketsByName(String playerName) {
        // First check if we have pending tickets by name
        if (pendingTicketsByName.containsKey(playerName)) {
            // Pending tickets by name take precedence over the UUID count for the same name.
            return pendingTicketsByName.get(playerName);
        }

        // Fallback to UUID lookup
        for (Map.Entry<String, UUID> entry : playerNames.entrySet()) {
            if (entry.getKey().equals(playerName)) {
                return currentTickets.getOrDefault(entry.getValue(), 0);
            }
        }
        return 0;
    }

    /**
     * Get total tickets sold in current lottery cycle
     */
    public int getTotalTickets() {
        // Summed as an int, so a total above Integer.MAX_VALUE overflows. Pending tickets are not
        // included.
        return currentTickets.values().stream().mapToInt(Integer::intValue).sum();
    }

    /**
     * Count distinct players that have at least one ticket in the current cycle
     */
    public int getDistinctPlayerCount() {
        // Players whose tickets are still pending by name are not counted.
        return (int) currentTickets.values().stream().filter(v -> v != null && v > 0).count();
    }

    /**
     * Get all tickets for current lottery cycle
     */
    public Map<UUID, Integer> getAllTickets() {
        // Returns a snapshot copy, so changes to it do not affect the cycle.
        return new LinkedHashMap<>(currentTickets);
    }

    /**
     * Get player name from UUID for current lottery cycle
     */
    public String getPlayerName(UUID playerId) {
        // Returns the first name mapped to the UUID, or "Unknown Player" when there is none.
        return playerNames.entrySet().stream()
                .filter(entry -> entry.getValue().equals(playerId))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse("Unknown Player");
    }

    /**
     * Clear all tickets for new lottery cycle
     */
    public void clearAllTickets() {
        // The stored counts of this cycle's holders are cleared with them. Pending tickets by name
        // and their stored counts are left, so tickets for players who have not joined carry into
        // the next cycle.
        playerNames.keySet().forEach(name -> dataManager.getData().set("players." + name + ".tickets", null));
        currentTickets.clear();
        playerNames.clear();
    }

    /**
     * Get leaderboard for current lottery cycle (keyed by display name).
     * If a ticket holder is missing from playerNames, fall back to the Bukkit player name or the UUID
     */
    public Map<String, Integer> getLeaderboard() {
        // The HashMap is unordered, so ranking requires sorting. Two holders resolving to the same
        // name collapse to the later one.
        Map<String, Integer> leaderboard = new HashMap<>();
        for (Map.Entry<UUID, Integer> entry : currentTickets.entrySet()) {
            UUID id = entry.getKey();
            String name = null;
            // Prefer online player name
            Player player = Bukkit.getPlayer(id);
            if (player != null) {
                name = player.getName();
            } else {
                // Try from playerNames map
                name = playerNames.entrySet().stream()
                        .filter(e -> e.getValue().equals(id))
                        .map(Map.Entry::getKey)
                        .findFirst().orElse(null);
                if (name == null) {
                    // Fall back to Bukkit offline player, or the UUID if it has no name
                    OfflinePlayer off = Bukkit.getOfflinePlayer(id);
                    name = off.getName() != null ? off.getName() : id.toString();
                }
            }
            leaderboard.put(name, entry.getValue());
        }
        return leaderboard;
    }

    /**
     * Select a random winner based on ticket weights
     */
    public UUID selectWinner() {
        List<UUID> ticketPool = new ArrayList<>();
        for (Map.Entry<UUID, Integer> entry : currentTickets.entrySet()) {
            // The pool holds one entry per ticket, so odds are proportional: 3 tickets and 1
            // ticket give 75% and 25%. Pending tickets by name are not in the pool.
            for (int i = 0; i < entry.getValue(); i++) {
                ticketPool.add(entry.getKey());
            }
        }

        // Returns null when nobody holds a ticket.
        if (ticketPool.isEmpty()) {
            return null;
        }

        return ticketPool.get(new Random().nextInt(ticketPool.size()));
    }

    /**
     * Get player name to UUID mapping
     */
    public Map<String, UUID> getPlayerNames() {
        return new HashMap<>(playerNames);
    }
}
