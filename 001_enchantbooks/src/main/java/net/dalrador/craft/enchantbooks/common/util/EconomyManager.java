package net.dalrador.craft.enchantbooks.common.util;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Manages economy transactions (Vault or item-based currency).
 */
public class EconomyManager {

    public enum CurrencyType {
        VAULT, ITEM
    }

    private final JavaPlugin plugin;
    private Economy vaultEconomy;
    private CurrencyType currencyType;
    private Material itemCurrency;

    public EconomyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.setupVault();
        // Vault is preferred when an economy provider registered. Otherwise item currency is used,
        // which needs no other plugin.
        this.currencyType = this.vaultEconomy != null ? CurrencyType.VAULT : CurrencyType.ITEM;
        this.itemCurrency = Material.DIAMOND;
    }

    private void setupVault() {
        // Without the Vault plugin the Economy service lookup is skipped and vaultEconomy stays
        // null.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            return;
        }
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager().getRegistration(Economy.class);
        // Vault can be installed with no economy plugin registered, leaving no provider.
        if (rsp != null) {
            this.vaultEconomy = rsp.getProvider();
        }
    }

    /**
     * This is not checked against isCurrencyTypeAvailable. Choosing VAULT without a provider makes
     * every VAULT transaction return false.
     */
    public void setCurrencyType(CurrencyType type) {
        this.currencyType = type;
    }

    public void setItemCurrency(Material material) {
        this.itemCurrency = material;
    }

    public CurrencyType getCurrencyType() {
        return currencyType;
    }

    public boolean isCurrencyTypeAvailable(CurrencyType type) {
        return switch (type) {
            case VAULT -> vaultEconomy != null;
            case ITEM -> true;
        };
    }

    public boolean has(Player player, double amount) {
        return switch (currencyType) {
            case VAULT -> vaultEconomy != null && vaultEconomy.has(player, amount);
            // Fractional amounts are compared exactly, so 2.5 needs 3 items.
            case ITEM -> countItems(player, itemCurrency) >= amount;
        };
    }

    public boolean withdraw(Player player, double amount) {
        return switch (currencyType) {
            case VAULT -> vaultEconomy != null && vaultEconomy.withdrawPlayer(player, amount).transactionSuccess();
            // The amount is truncated to whole items, so 2.9 withdraws 2.
            case ITEM -> removeItems(player, itemCurrency, (int) amount);
        };
    }

    public boolean deposit(Player player, double amount) {
        return switch (currencyType) {
            case VAULT -> vaultEconomy != null && vaultEconomy.depositPlayer(player, amount).transactionSuccess();
            case ITEM -> addItems(player, itemCurrency, (int) amount);
        };
    }

    public boolean deposit(OfflinePlayer offlinePlayer, double amount) {
        return switch (currencyType) {
            case VAULT -> vaultEconomy != null && vaultEconomy.depositPlayer(offlinePlayer, amount).transactionSuccess();
            // Items need an online inventory, so this always fails for offline players.
            case ITEM -> false; // Can't use items on offline players
        };
    }

    /**
     * Deposit to an offline player by their UUID.
     */
    public boolean depositOffline(UUID playerId, double amount) {
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        return deposit(offlinePlayer, amount);
    }

    /**
     * Returns how many more currency items can fit in the player's inventory.
     * Accounts for partial stacks and empty slots.
     *
     * @param player The player to check
     * @return The number of additional items that can fit
     */
    public int getAvailableSpaceForItem(Player player) {
        int available = 0;
        // Empty slots count a full stack, slots holding the currency count their free room, and
        // other slots count nothing. With a max of 64, one slot of 40 plus one empty slot gives 24
        // + 64 = 88.
        int max = itemCurrency.getMaxStackSize();
        // Only the storage slots count: addItem never fills the armour and off-hand slots.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item == null) {
                available += max;
            } else if (item.getType() == itemCurrency) {
                available += (max - item.getAmount());
            }
        }
        return available;
    }

    /**
     * Get the item currency material.
     *
     * @return The material used for item currency
     */
    public Material getItemCurrencyMaterial() {
        return itemCurrency;
    }

    public String format(double amount) {
        // Try to use Vault's formatter if available
        if (currencyType == CurrencyType.VAULT && vaultEconomy != null) {
            try {
                return vaultEconomy.format(amount);
            } catch (Exception ignored) {
                // If Vault formatting fails, fall through to simple formatting
            }
        }
        // Simple formatting without extra decimal places for whole numbers
        if (amount == Math.floor(amount)) {
            return String.valueOf((long) amount);
        }
        // Two decimals, rounded, so 5.256 gives "5.26".
        return String.format("%.2f", amount);
    }

    /**
     * Get the currency name (singular).
     *
     * @return Currency name
     */
    public String getCurrencyName() {
        return switch (currencyType) {
            case VAULT -> {
                if (vaultEconomy != null) {
                    String n = vaultEconomy.currencyNameSingular();
                    yield n != null ? n : "Money";
                }
                yield "Money";
            }
            case ITEM -> itemCurrency != null ? itemCurrency.name() : "ITEM";
        };
    }

    private int countItems(Player player, Material material) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && item.getType() == material) {
                count += item.getAmount();
            }
        }
        return count;
    }

    private boolean removeItems(Player player, Material material, int amount) {
        // Returns false, taking nothing, if the inventory holds fewer.
        if (countItems(player, material) < amount) {
            return false;
        }
        int remaining = amount;
        // Scans slot by slot and stops once the amount is taken.
        for (int i = 0; i < player.getInventory().getSize() && remaining > 0; i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item != null && item.getType() == material) {
                int toRemove = Math.min(remaining, item.getAmount());
                item.setAmount(item.getAmount() - toRemove);
                remaining -= toRemove;
            }
        }
        return remaining == 0;
    }

    /**
     * Add items to a player's inventory.
     *
     * @return true if all items were added
     */
    public boolean addItems(Player player, Material material, int amount) {
        ItemStack item = createItemStack(material, amount);
        // addItem returns the leftovers that did not fit, and an empty map means everything was
        // added.
        return player.getInventory().addItem(item).isEmpty();
    }

    /**
     * Add items to a player's inventory from varargs.
     *
     * @return true if all items were added
     */
    public boolean addItems(Player player, ItemStack... items) {
        return player.getInventory().addItem(items).isEmpty();
    }

    /**
     * Creates an ItemStack. Subclasses may override this.
     */
    protected ItemStack createItemStack(Material material, int amount) {
        return new ItemStack(material, amount);
    }
}
