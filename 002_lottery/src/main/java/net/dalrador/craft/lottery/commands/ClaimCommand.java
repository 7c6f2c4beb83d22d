package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.util.MessageManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to claim pending lottery prizes. Only players can claim prizes.
 */
public class ClaimCommand extends LotterySubCommand {

    public ClaimCommand(GLottery plugin) {
        super("claim", "Claim pending lottery prizes", "glottery.claim", false, plugin);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Claim command only works for players
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by players.");
            return;
        }

        Player player = (Player) sender;

        // Check if player has pending prize
        String pendingKey = "pending_notifications." + player.getUniqueId() + ".amount";
        // Pending prizes are read from the data file at pending_notifications.<uuid>.amount, and a
        // missing key means nothing to claim.
        Object rawAmount = getData().getData().getConfig().get(pendingKey);

        if (rawAmount == null) {
            sendConfigMessage(player, "no-pending-prize");
            return;
        }

        // Defensive coercion of the stored value to a double (it may be stored as Integer or Double).
        double pendingAmount;
        try {
            pendingAmount = ((Number) rawAmount).doubleValue();
        } catch (ClassCastException e) {
            // Value is not a number: log and report an error to the user
            plugin.getLogger().warning("Invalid pending prize amount for " + player.getName() + ": " + rawAmount);
            sendConfigMessage(player, "claim-error");
            return;
        }

        // Whole number of items needed, used for inventory capacity checks and messages
        int toStore = (int) Math.max(0, pendingAmount);
        int available = getLottery().getEconomy().getAvailableSpaceForItem(player);
        // Only a positive amount that does not fit takes this path, e.g. 40 pending with room for
        // 25.
        if (pendingAmount > 0 && available < toStore) {
            if (available <= 0) {
                // With no room, needed covers the whole amount, e.g. 40 pending and 0 room gives
                // needed 40.
                int shortBy = toStore - available;
                String message = getConfig().getMessage("claim-inventory-full")
                        .replace("{needed}", String.valueOf(shortBy))
                        .replace("{amount}", String.valueOf(toStore))
                        .replace("{item}", getLottery().getEconomy().getItemCurrencyMaterial().name());
                MessageManager.sendFormatted(plugin, player, message);
                return;
            } else {
                // Partial delivery: deposit the available amount and store the remainder as pending
                double toDeliver = Math.min(available, toStore);
                boolean depositSuccess = getLottery().getEconomy().deposit(player, toDeliver);
                if (depositSuccess) {
                    double remaining = pendingAmount - toDeliver;
                    if (remaining > 0) {
                        getData().getData().getConfig().set(pendingKey, remaining);
                    } else {
                        getData().getData().getConfig().set(pendingKey, null);
                    }
                    // The data file changes only after a successful deposit, so a failed deposit
                    // leaves the pending amount as it was.
                    getData().getData().saveData();
                    String message = getConfig().getMessage("claim-success");
                    if (message != null) {
                        message = message.replace("{amount}", String.valueOf((int) toDeliver))
                                       .replace("{item}", getLottery().getEconomy().getItemCurrencyMaterial().name());
                        MessageManager.sendFormatted(plugin, player, message);
                    }
                    return;
                } else {
                    sendConfigMessage(player, "claim-error");
                    return;
                }
            }
        }

        // Deposit the full prize amount
        if (pendingAmount > 0) {
            // The full double is deposited, fraction included, while the message shows the
            // truncated count: 12.7 deposits 12.7 and reports 12.
            boolean depositSuccess = getLottery().getEconomy().deposit(player, pendingAmount);
            if (depositSuccess) {
                // Clear the pending prize
                getData().getData().getConfig().set(pendingKey, null);
                getData().getData().saveData();

                // Send success message
                String message = getConfig().getMessage("claim-success");
                if (message != null) {
                    message = message.replace("{amount}", String.valueOf(toStore))
                                   .replace("{item}", getLottery().getEconomy().getItemCurrencyMaterial().name());
                    MessageManager.sendFormatted(plugin, player, message);
                }
            } else {
                sendConfigMessage(player, "claim-error");
            }
        } else {
            // Amount is 0 or negative (or NaN); still attempt to use economy deposit with the double
            getLottery().getEconomy().deposit(player, pendingAmount);
            // Clear the pending prize and notify error
            getData().getData().getConfig().set(pendingKey, null);
            getData().getData().saveData();
            sendConfigMessage(player, "claim-error");
        }
    }
}
