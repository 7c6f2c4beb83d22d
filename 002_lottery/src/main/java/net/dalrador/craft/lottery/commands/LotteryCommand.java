package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.commands.CommandHelper;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

/**
 * Main lottery command with all subcommands.
 */
public class LotteryCommand extends CommandHelper {
    
    private final GLottery plugin;
    
    public LotteryCommand(GLottery plugin) {
        // The root command passes no permission, and each subcommand carries its own.
        super("lottery", "Manage lottery features", null, false);
        this.plugin = plugin;
        
        // Register all subcommands
        addSubCommand(new BuyCommand(plugin));
        addSubCommand(new RaffleCommand(plugin));
        addSubCommand(new LeaderboardCommand(plugin));
        addSubCommand(new StatusCommand(plugin));
        addSubCommand(new DonateCommand(plugin));
        addSubCommand(new TechSupportCommand(plugin));
        addSubCommand(new ClaimCommand(plugin));
        addSubCommand(new ReloadCommand(plugin));
    }
    
    /**
     * A bare /lottery prints a summary and returns true. Any argument goes through CommandHelper's
     * subcommand dispatch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // If no subcommand is specified, show lottery information
        if (args.length == 0) {
            // Show lottery information by default when just /lottery is used
            double currentPot = plugin.getLotteryManager().getCurrentPot();
            // These lines are fixed text, not config messages. String.format uses the default
            // locale, so a pot of 1234.5 shows as 1234.50 or 1234,50.
            sender.sendMessage("§6Next lottery draw: §e" + plugin.getLotteryManager().getNextDrawTime());
            sender.sendMessage("§6Current pot: §e$" + String.format("%.2f", currentPot));
            sender.sendMessage("§7Use §e/lottery buy <amount> §7to purchase tickets!");
            sender.sendMessage("§7Use §e/lottery leaderboard §7to see current ticket holders!");
            return true;
        }
        
        // Process with normal command handling if args are provided
        return super.onCommand(sender, command, label, args);
    }
    
}
