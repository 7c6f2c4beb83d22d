package net.dalrador.craft.enchantbooks.common.quest;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Interface for quest data operations needed by quest progress management.
 * Implement this in your main plugin's QuestManager to bridge quest configuration
 * and storage with the common quest progress service.
 */
public interface QuestDataProvider {
    /**
     * Gets the ID of the player's currently active quest.
     *
     * @param playerId The UUID of the player
     * @return The quest ID, or null if the player has no active quest
     */
    @Nullable
    String getActiveQuestId(UUID playerId);

    /**
     * Gets the type of the given quest (e.g., "PVP_KILL", "PVM_KILL", etc.).
     *
     * @param questId The ID of the quest
     * @return The quest type string, or null if quest not found
     */
    @Nullable
    String getQuestType(String questId);

    /**
     * Gets the player's current progress for a quest.
     *
     * @param playerId The UUID of the player
     * @param questId The ID of the quest
     * @return The progress value (0 if no progress recorded)
     */
    int getProgress(UUID playerId, String questId);

    /**
     * Gets the target value for a quest (required progress to complete).
     *
     * @param questId The ID of the quest
     * @return The target value, or 0 if quest not found
     */
    int getTarget(String questId);

    /**
     * Increments the player's progress for a quest.
     *
     * @param playerId The UUID of the player
     * @param questId The ID of the quest
     * @param amount The amount to increment by (must be positive)
     */
    void incrementProgress(UUID playerId, String questId, int amount);

    /**
     * Checks if a quest is complete for a player.
     *
     * @param playerId The UUID of the player
     * @param questId The ID of the quest
     * @return true if the player's progress >= target
     */
    boolean isComplete(UUID playerId, String questId);
}
