/*
 * Each player join is passed to RecipeManager.discoverRecipesForPlayer. This listener adds no
 * filtering, so RecipeManager decides which recipes the player learns.
 */
package net.dalrador.craft.enchantbooks.listeners;

import net.dalrador.craft.enchantbooks.managers.RecipeManager;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {

    private final RecipeManager recipeManager;

    public PlayerJoinListener(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        recipeManager.discoverRecipesForPlayer(event.getPlayer());
    }
}
