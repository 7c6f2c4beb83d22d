package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;

import org.bukkit.command.CommandSender;

/**
 * Command to manually start a lottery raffle. Requires admin permission.
 */
public class RaffleCommand extends LotterySubCommand {

    public RaffleCommand(GLottery plugin) {
        super("raffle", "Start a manual lottery draw", "glottery.admin", false, plugin);
    }

    /**
     * The confirmation is sent after manualRaffle returns, with no check of what the draw did.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Start manual raffle draw
        getLottery().manualRaffle();

        // Send confirmation to admin
        sendConfigMessage(sender, "raffle-started");
    }
}
