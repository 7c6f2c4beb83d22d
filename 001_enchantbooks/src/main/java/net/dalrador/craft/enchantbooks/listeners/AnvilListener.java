package net.dalrador.craft.enchantbooks.listeners;

import net.dalrador.craft.enchantbooks.managers.AnvilManager;
import net.dalrador.craft.enchantbooks.managers.EnchantmentManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;

/**
 * Anvil handling for enchantment books: an item in the first slot and a book in the second show
 * the enchanted item and its cost, and taking the result applies the book.
 */
public class AnvilListener implements Listener {

    private static final int RESULT_SLOT = 2;

    private final AnvilManager anvilManager;
    private final EnchantmentManager enchantmentManager;

    public AnvilListener(AnvilManager anvilManager, EnchantmentManager enchantmentManager) {
        this.anvilManager = anvilManager;
        this.enchantmentManager = enchantmentManager;
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        AnvilInventory inventory = event.getInventory();
        if (!holdsItemAndBook(inventory)) {
            return;
        }
        // An item the enchantment does not apply to gets a null result and a cost of 0.
        event.setResult(anvilManager.getEnchantmentResult(inventory));
        inventory.setRepairCost(anvilManager.getEnchantmentCost(inventory));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory() instanceof AnvilInventory inventory) || event.getRawSlot() != RESULT_SLOT
                || !(event.getWhoClicked() instanceof Player player) || !holdsItemAndBook(inventory)) {
            return;
        }
        // The server's own take is cancelled: applyEnchantment already takes the levels, and a
        // refused apply must leave both items where they are.
        event.setCancelled(true);
        if (!anvilManager.applyEnchantment(inventory, player)) {
            return;
        }
        // applyEnchantment leaves the enchanted item in slot 0 and a clone of it in the result
        // slot; the player gets the clone and slot 0 is emptied. If his inventory is full, the
        // enchanted item stays in slot 0 instead.
        ItemStack result = inventory.getItem(RESULT_SLOT);
        inventory.setItem(RESULT_SLOT, null);
        if (player.getInventory().addItem(result).isEmpty()) {
            inventory.setItem(0, null);
        }
    }

    private boolean holdsItemAndBook(AnvilInventory inventory) {
        return inventory.getItem(0) != null && anvilManager.isEnchantmentBook(inventory.getItem(1));
    }
}
