package net.dalrador.craft.enchantbooks.common.quest;

/**
 * Result of a progress recording operation.
 */
public enum ProgressResult {
    /** No active quest for the player */
    NO_QUEST,
    /** Active quest type doesn't match the event */
    WRONG_TYPE,
    /** Progress was recorded but quest not yet complete */
    INCREMENTED,
    /** Quest was completed with this progress update */
    COMPLETED
}
