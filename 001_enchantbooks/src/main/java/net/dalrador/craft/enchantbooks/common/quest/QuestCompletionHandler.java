package net.dalrador.craft.enchantbooks.common.quest;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Callback interface for quest completion handling.
 * Implement this to handle rewards, notifications, and other completion actions.
 */
public interface QuestCompletionHandler {
    /**
     * Called when a quest is completed for a player.
     *
     * @param playerId The UUID of the player
     * @param questId The ID of the completed quest
     * @param player Optional online Player object for notifications (may be null if player is offline)
     */
    void onQuestCompleted(UUID playerId, String questId, @Nullable Player player);
}
