/*
 * Turns crafting events into signals. When a player crafts a recipe whose result RecipeManager
 * recognises as an enchantment book, it publishes an EnchantBookCraftedSignal with the player's
 * UUID, the enchantment key, a display name and the book level.
 */
package net.dalrador.craft.enchantbooks.listeners;

import java.util.Optional;

import net.dalrador.craft.enchantbooks.common.signal.SignalBus;
import net.dalrador.craft.enchantbooks.enchantments.Enchantment;
import net.dalrador.craft.enchantbooks.managers.EnchantmentManager;
import net.dalrador.craft.enchantbooks.managers.RecipeManager;
import net.dalrador.craft.enchantbooks.signals.EnchantBookCraftedSignal;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.inventory.ItemStack;

public class CraftListener implements Listener {

    private final RecipeManager recipeManager;
    private final EnchantmentManager enchantmentManager;

    public CraftListener(RecipeManager recipeManager, EnchantmentManager enchantmentManager) {
        this.recipeManager = recipeManager;
        this.enchantmentManager = enchantmentManager;
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        // Clickers that are not players are ignored, which also makes the Player cast below hold.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        ItemStack result = event.getRecipe().getResult();
        String enchantmentKey = recipeManager.getEnchantmentFromBook(result);

        // A null key means the result is not an enchantment book, the same test
        // AnvilManager.isEnchantmentBook uses.
        if (enchantmentKey == null) {
            return;
        }

        Player player = (Player) event.getWhoClicked();
        int level = recipeManager.getLevelFromBook(result);

        // Get enchantment details for the signal
        Optional<Enchantment> enchantmentOpt = enchantmentManager.getEnchantment(enchantmentKey);
        // If the key is not registered in EnchantmentManager, the raw key serves as the display
        // name.
        String displayName = enchantmentOpt.map(Enchantment::getDisplayName).orElse(enchantmentKey);

        // Publish book crafted signal
        SignalBus.publish(new EnchantBookCraftedSignal(player.getUniqueId(), enchantmentKey, displayName, level));
    }
}
