// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.Recipe;

/**
 * Bukkit's CraftItemEvent extends InventoryClickEvent; this one extends Event directly, so click
 * handlers never receive it.
 */
public class CraftItemEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Recipe recipe;
    private final HumanEntity who;
    private boolean cancelled;

    public CraftItemEvent(Recipe recipe, HumanEntity who) {
        this.recipe = recipe;
        this.who = who;
    }

    public Recipe getRecipe() {
        return recipe;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
