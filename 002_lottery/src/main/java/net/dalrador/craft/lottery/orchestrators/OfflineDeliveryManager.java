package net.dalrador.craft.lottery.orchestrators;

import java.util.UUID;

import net.dalrador.craft.lottery.common.notification.PlayerNotificationService;
import net.dalrador.craft.lottery.common.notification.StickyNotification;
import net.dalrador.craft.lottery.common.util.EconomyManager;
import net.dalrador.craft.lottery.common.util.MessageManager;
import net.dalrador.craft.lottery.common.util.NotificationUtils;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;
import net.dalrador.craft.lottery.managers.LotteryManager;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages delivery of lottery prizes to offline players.
 * 
 * This manager handles:
 * - Delivering prizes to offline players
 * - Managing both Vault and item currency types
 * - Storing pending prize amounts for offline players
 * - Handling sticky notification callbacks
 * - Item prize delivery with inventory space validation
 */
public class OfflineDeliveryManager {
    
    private final LotteryManager lotteryManager;
    private final ConfigManager config;
    private final DataManager data;
    
    /**
     * DrawOrchestrator creates a new instance for each offline delivery. The class holds only
     * references, so no state carries over between draws.
     */
    public OfflineDeliveryManager(LotteryManager lotteryManager, ConfigManager config, DataManager data) {
        this.lotteryManager = lotteryManager;
        this.config = config;
        this.data = data;
    }
    
    /**
     * Deliver prize to offline winner based on the economy's currency type
     */
    public void deliverPrizeToOffline(UUID winnerId, String winnerName, double prize) {
        // The economy's own type, which is ITEM when the configured VAULT was not available.
        EconomyManager.CurrencyType currencyType = lotteryManager.getEconomy().getCurrencyType();
        
        if (currencyType == EconomyManager.CurrencyType.VAULT) {
            deliverVaultPrizeOffline(winnerId, winnerName, prize);
        } else {
            deliverItemPrizeOffline(winnerId, winnerName, prize);
        }
    }
    
    /**
     * Deliver Vault prize to offline player
     */
    private void deliverVaultPrizeOffline(UUID winnerId, String winnerName, double prize) {
        boolean deposited = false;
        try {
            deposited = lotteryManager.getEconomy().depositOffline(winnerId, prize);
        } catch (Exception ex) {
            JavaPlugin plugin = lotteryManager.getPlugin();
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().warning("Failed to deposit to offline player " + winnerId + " : " + ex.getMessage());
            }
        }

        String notificationMsg;
        // If the deposit fails or throws, the winner gets the generic notification instead of the
        // vault message, and the prize is kept pending for the join callback to pay.
        if (deposited) {
            notificationMsg = config.getMessage("winner-notification-vault")
                .replace("{amount}", lotteryManager.formatPrizeAmount(prize));
        } else {
            String pendingKey = "pending_notifications." + winnerId + ".amount";
            Object existing = data.getData().get(pendingKey, null);
            data.getData().set(pendingKey, existing instanceof Number ? ((Number) existing).doubleValue() + prize : prize);
            data.saveData();
            notificationMsg = config.getMessage("winner-notification")
                .replace("{amount}", lotteryManager.formatPrizeAmount(prize));
        }

        JavaPlugin plugin = lotteryManager.getPlugin();
        PlayerNotificationService service = lotteryManager.getNotificationService();
        NotificationUtils.sendOrNotify(service, plugin, null, winnerId, notificationMsg, null, 0L);
    }
    
    /**
     * Deliver item prize to offline player
     */
    private void deliverItemPrizeOffline(UUID winnerId, String winnerName, double prize) {
        String notificationMsg = config.getMessage("winner-notification")
            .replace("{amount}", String.format("%.2f", prize));
        
        // Store pending amount for when player comes online
        String pendingKey = "pending_notifications." + winnerId + ".amount";
        // accumulate pending amount in case of multiple draws while offline
        Object existing = data.getData().get(pendingKey, null);
        // Amounts add up across draws while the player is offline. Example: 30 already pending
        // plus a new 20 gives 50. A non-numeric existing value is overwritten.
        double total = prize;
        if (existing instanceof Number) {
            total = ((Number) existing).doubleValue() + prize;
        }
        data.getData().set(pendingKey, total);
        // The amount is saved right away, before the notification is sent.
        data.saveData();

        JavaPlugin plugin = lotteryManager.getPlugin();
        PlayerNotificationService service = lotteryManager.getNotificationService();
        NotificationUtils.sendOrNotify(service, plugin, null, winnerId, notificationMsg, null, 0L);
    }
    
    /**
     * Handle the sticky notification callback for a player
     */
    public void handlePrizeDeliveryCallback(Player player, UUID playerId, StickyNotification notification) {
        if (lotteryManager.getEconomy() == null) return;
        
        // The currency type comes from the economy, not the config. A type that is neither VAULT
        // nor ITEM sends nothing.
        EconomyManager.CurrencyType currencyType = lotteryManager.getEconomy().getCurrencyType();
        
        if (currencyType == EconomyManager.CurrencyType.VAULT) {
            // Vault prizes need no item delivery; a prize whose offline deposit failed is paid now
            String pendingKey = "pending_notifications." + playerId + ".amount";
            Object pending = data.getData().get(pendingKey, null);
            if (pending instanceof Number && lotteryManager.getEconomy().deposit(player, ((Number) pending).doubleValue())) {
                data.getData().set(pendingKey, null);
                data.saveData();
            }
            MessageManager.sendFormatted(lotteryManager.getPlugin(), player, notification.getMessage());
        } else if (currencyType == EconomyManager.CurrencyType.ITEM) {
            attemptPendingItemDelivery(player, playerId, notification);
        }
    }
    
    /**
     * Attempt to deliver pending item prizes to player
     */
    private void attemptPendingItemDelivery(Player player, UUID playerId, StickyNotification notification) {
        String pendingKey = "pending_notifications." + playerId + ".amount";
        Object raw = data.getData().get(pendingKey, null);
        if (raw instanceof Number) {
            double amount = ((Number) raw).doubleValue();
            // The cast truncates, so a pending 50.7 is delivered as 50 items.
            int needed = (int) amount;
            int available = lotteryManager.getEconomy().getAvailableSpaceForItem(player);

            // Send the generic winner notification first
            String winnerMsg = config.getMessage("winner-notification");
            // The winner message goes out before the delivery attempt, whether or not the items
            // fit.
            if (winnerMsg != null) {
                winnerMsg = winnerMsg.replace("{amount}", lotteryManager.formatPrizeAmount(amount));
                MessageManager.sendFormatted(lotteryManager.getPlugin(), player, winnerMsg);
            }

            // Items are delivered only if the whole amount fits; there is no partial delivery.
            if (available >= needed) {
                boolean ok = lotteryManager.getEconomy().deposit(player, amount);
                if (ok) {
                    String itemMsg = config.getMessage("item-prize-received")
                            .replace("{amount}", String.valueOf(needed))
                            .replace("{item}", lotteryManager.getEconomy().getItemCurrencyMaterial().name());
                    MessageManager.sendFormatted(lotteryManager.getPlugin(), player, itemMsg);
                    // The pending key is cleared only after a successful deposit, so a failed
                    // attempt keeps the amount for the next callback.
                    data.getData().set(pendingKey, null);
                    data.saveData();
                    return;
                }
            }

            // Not enough space or deposit failed: tell them how much room is needed
            String msg = config.getMessage("claim-inventory-full")
                    .replace("{amount}", String.valueOf(needed))
                    .replace("{item}", lotteryManager.getEconomy().getItemCurrencyMaterial().name())
                    .replace("{needed}", String.valueOf(Math.max(0, needed - available)));
            MessageManager.sendFormatted(lotteryManager.getPlugin(), player, msg);
        } else {
            // Nothing pending that we know of; fall back to the message
            MessageManager.sendFormatted(lotteryManager.getPlugin(), player, notification.getMessage());
        }
    }
}
