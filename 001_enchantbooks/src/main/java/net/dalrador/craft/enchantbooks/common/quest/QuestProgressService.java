package net.dalrador.craft.enchantbooks.common.quest;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Shared quest progress management with performance caching and O(1) event filtering.
 * 
 * <p>This service provides efficient quest progress recording for quest-based plugins.
 * It caches each player's active quest to minimize lookups and maintains a reverse
 * index of quest types to players for O(1) event filtering.</p>
 * 
 * <h3>Usage Example:</h3>
 * <pre>{@code
 * // Initialize with your data provider and completion handler
 * QuestProgressService questService = new QuestProgressService(
 *     new MyQuestDataProvider(),
 *     new MyQuestCompletionHandler()
 * );
 * 
 * // Record progress (called from event listeners)
 * ProgressResult result = questService.recordProgress(
 *     player.getUniqueId(),
 *     "PVP_KILL",
 *     1,
 *     player
 * );
 * 
 * if (result == ProgressResult.COMPLETED) {
 *     // Quest completed - cache already invalidated
 * }
 * 
 * // Update cache when player's quest changes
 * questService.updatePlayerCache(playerId, newQuestId);
 * 
 * // Clear cache on player quit
 * questService.invalidatePlayerCache(playerId);
 * }</pre>
 * 
 * <h3>Performance Optimization:</h3>
 * <ul>
 *   <li>Per-player active quest cache: 1 lookup → cache-hit O(1)</li>
 *   <li>Reverse index quest type → players: Skip irrelevant events in O(1)</li>
 * </ul>
 * 
 * <h3>Thread Safety:</h3>
 * <p>This service uses ConcurrentHashMap for safe concurrent access.</p>
 * 
 * @see QuestDataProvider
 * @see QuestCompletionHandler
 * @see ProgressResult
 */
public class QuestProgressService {

    private final QuestDataProvider dataProvider;
    private final QuestCompletionHandler completionHandler;

    // Per-player active quest cache for O(1) event filtering
    // Maps: player UUID -> active quest ID
    private final Map<UUID, String> activeQuestCache = new ConcurrentHashMap<>();

    // Reverse index: quest type -> set of player UUIDs with that active quest
    // Enables O(1) filtering of irrelevant events before cache lookup
    private final Map<String, Set<UUID>> playersByQuestType = new ConcurrentHashMap<>();

    /**
     * Creates a new quest progress service.
     * 
     * @param dataProvider Provider for quest data operations
     * @param completionHandler Handler for quest completion callbacks
     */
    public QuestProgressService(QuestDataProvider dataProvider, QuestCompletionHandler completionHandler) {
        this.dataProvider = dataProvider;
        this.completionHandler = completionHandler;
    }

    /**
     * Records quest progress for a player.
     * 
     * <p>This method efficiently records progress using a two-tier cache:</p>
     * <ol>
     *   <li>Check if player has any active quest of this type via quest-type index</li>
     *   <li>If yes, retrieve cached quest ID (or fetch if not cached)</li>
     *   <li>Check if quest is already complete (skip increment if so)</li>
     *   <li>Increment progress by the specified amount</li>
     *   <li>If quest just completed, invoke completion handler and invalidate cache</li>
     * </ol>
     * 
     * @param playerId UUID of the player making progress
     * @param type Quest type to match (e.g., "PVP_KILL", "MOB_KILL")
     * @param amount Amount of progress to add (typically 1 for kill events)
     * @param player Optional Player object for completion notifications (can be null for offline recording)
     * @return Result indicating what happened during the operation
     */
    public ProgressResult recordProgress(UUID playerId, String type, int amount, @Nullable Player player) {
        // A null player or type is reported as NO_QUEST rather than thrown.
        if (playerId == null || type == null) {
            return ProgressResult.NO_QUEST;
        }

        // FAST CHECK: O(1) lookup to see if any players have this quest type active
        // This filters out irrelevant events before doing per-player quest lookups
        Set<UUID> interestedPlayers = playersByQuestType.get(type.toUpperCase());
        // Index keys are upper-cased, so the type is upper-cased before lookup. A player passes
        // this check only after updatePlayerCache or refreshPlayerCache has indexed them.
        // Otherwise WRONG_TYPE is returned before the data provider is asked.
        if (interestedPlayers == null || !interestedPlayers.contains(playerId)) {
            // No cached players have this quest type active, or this player doesn't
            return ProgressResult.WRONG_TYPE;
        }

        // Get active quest ID from per-player cache (O(1) after first lookup)
        String questId = activeQuestCache.get(playerId);

        // If cache miss, fetch from data provider
        if (questId == null) {
            // Reached only when the player is indexed but has no cached quest ID. A null answer
            // means NO_QUEST; any other answer is cached and indexed.
            questId = dataProvider.getActiveQuestId(playerId);
            if (questId == null) {
                // No active quest
                return ProgressResult.NO_QUEST;
            }
            // Cache for next time
            updatePlayerCache(playerId, questId);
        }

        // Verify quest type matches
        String questType = dataProvider.getQuestType(questId);
        // Compared ignoring case, to match the upper-cased index key. A quest whose type the
        // provider does not know counts as WRONG_TYPE.
        if (questType == null || !questType.equalsIgnoreCase(type)) {
            return ProgressResult.WRONG_TYPE;
        }

        // Quest already complete - don't record more progress
        if (dataProvider.isComplete(playerId, questId)) {
            // Returns COMPLETED without adding progress or calling the handler, so the handler
            // runs only on the call that crosses the target.
            return ProgressResult.COMPLETED;
        }

        // Record progress increment
        dataProvider.incrementProgress(playerId, questId, amount);

        // Check for completion
        if (dataProvider.isComplete(playerId, questId)) {
            // Completion is read back from the provider after the increment, so the provider
            // decides when the target is reached. For example, progress 9 of 10 plus 1 completes
            // here.
            handleCompletion(playerId, questId, player);
            return ProgressResult.COMPLETED;
        }

        return ProgressResult.INCREMENTED;
    }

    /**
     * Handles quest completion by invoking the completion callback and invalidating cache.
     *
     * @param playerId The UUID of the player who completed the quest
     * @param questId The ID of the completed quest
     * @param player Optional Player object for notifications
     */
    private void handleCompletion(UUID playerId, String questId, @Nullable Player player) {
        // Invoke completion callback (implementation handles rewards, notifications, etc.)
        completionHandler.onQuestCompleted(playerId, questId, player);

        // Invalidate cache so next quest assignment gets fresh cache entry
        invalidatePlayerCache(playerId);
    }

    /**
     * Updates the per-player quest cache for O(1) event filtering.
     * Maintains both the player -> quest cache and the quest-type -> players index.
     *
     * @param playerId The player
     * @param questId The new active quest ID (can be null if quest completed/cancelled)
     */
    public void updatePlayerCache(UUID playerId, @Nullable String questId) {
        // The player leaves both maps first, so the index of a quest they had of another type
        // keeps no entry. A null quest ID means the player has no active quest, so they stay out.
        invalidatePlayerCache(playerId);
        if (questId == null) {
            return;
        }

        // Update player -> quest cache
        activeQuestCache.put(playerId, questId);

        // Update quest-type -> players index for fast filtering
        // Get quest type and add player to the index
        String questType = dataProvider.getQuestType(questId);
        if (questType != null) {
            // The concurrent key set lets several threads add players to the same type without
            // losing entries, and the add runs inside compute so invalidation cannot drop the set
            // meanwhile. The key is upper-cased to match lookups in recordProgress.
            playersByQuestType.compute(questType.toUpperCase(), (k, players) -> {
                Set<UUID> set = players != null ? players : ConcurrentHashMap.newKeySet();
                set.add(playerId);
                return set;
            });
        }
    }

    /**
     * Invalidates the per-player quest cache on player quit.
     * Call this from a PlayerQuitEvent handler.
     *
     * @param playerId The player to invalidate cache for
     */
    public void invalidatePlayerCache(UUID playerId) {
        // Get the player's active quest to find their quest type
        String questId = activeQuestCache.remove(playerId);
        if (questId != null) {
            // Remove from quest-type -> players index
            String questType = dataProvider.getQuestType(questId);
            if (questType != null) {
                Set<UUID> players = playersByQuestType.get(questType.toUpperCase());
                if (players != null) {
                    players.remove(playerId);
                    // Clean up empty set to prevent memory leak
                    if (players.isEmpty()) {
                        // Removing the empty set keeps a missing key meaning "no interested
                        // players" and stops the map from growing with unused types.
                        playersByQuestType.computeIfPresent(questType.toUpperCase(), (k, set) -> set.isEmpty() ? null : set);
                    }
                }
            }
        }
    }

    /**
     * Refreshes the player's quest cache by fetching from the data provider.
     * Call this when quest assignment changes or when a player's quest needs to be reloaded.
     *
     * @param playerId The player to refresh cache for
     */
    public void refreshPlayerCache(UUID playerId) {
        // A null answer from the provider clears the player from both maps.
        String questId = dataProvider.getActiveQuestId(playerId);
        updatePlayerCache(playerId, questId);
    }

    /**
     * Clears the entire cache. Useful for server reload scenarios.
     *
     * <p><b>Warning:</b> This will clear all cached quest data. Only call this
     * during server shutdown or configuration reload.</p>
     */
    public void clearCache() {
        // Both maps are cleared together. Afterwards recordProgress returns WRONG_TYPE for
        // everyone until players are cached again.
        activeQuestCache.clear();
        playersByQuestType.clear();
    }
}
