package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to buy lottery tickets. Only players can buy tickets.
 */
public class BuyCommand extends LotterySubCommand {

    public BuyCommand(GLottery plugin) {
        super("buy", "Buy lottery tickets", "glottery.buy", false, plugin);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // Buy command only works for players (not console)
        if (!(sender instanceof Player)) {
            // Console and command blocks are refused before any argument checks.
            sender.sendMessage("This command can only be used by players.");
            return;
        }

        Player player = (Player) sender;

        // Validate argument count
        if (!validateArgCount(sender, args, 1, "buy-usage")) {
            return;
        }

        // Parse ticket amount
        Integer amount = parseInteger(args[0], player, "invalid-amount");
        // When parsing failed, parseInteger has already sent invalid-amount.
        if (amount == null) {
            return;
        }
        // Counts below 1 are rejected here.
        if (amount <= 0) {
            sendConfigMessage(player, "amount-negative");
            return;
        }

        // Buy tickets through the lottery manager
        getLottery().buyTickets(player, amount);
    }
}
