package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;

import org.bukkit.command.CommandSender;

/**
 * Command to donate money to the lottery pot. Requires admin permission.
 */
public class DonateCommand extends LotterySubCommand {

    public DonateCommand(GLottery plugin) {
        // Uses the same glottery.admin permission as raffle and reload.
        super("donate", "Add money to lottery pot", "glottery.admin", false, plugin);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Validate argument count (at least 1, optional "private" as second)
        if (args.length < 1) {
            sendConfigMessage(sender, "donate-usage");
            return;
        }

        // Parse amount
        Double amount = parseAmount(args[0], sender, "donate-invalid-amount");
        // When parsing failed, parseAmount has already sent donate-invalid-amount.
        if (amount == null) {
            return;
        }
        if (amount <= 0) {
            sendConfigMessage(sender, "donate-invalid-amount");
            return;
        }

        // Check if donation should be hidden (second argument is "private")
        boolean hidden = args.length > 1 && "private".equalsIgnoreCase(args[1]);

        // Add donation to pot
        getLottery().donateToPot(amount, hidden);

        // Send confirmation message
        sendConfigMessage(sender, "donate-success", "{amount}", String.valueOf(amount));
    }
}
