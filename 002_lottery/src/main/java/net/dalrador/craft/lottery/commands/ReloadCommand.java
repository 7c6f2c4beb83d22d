package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;

import org.bukkit.command.CommandSender;

/**
 * Command to reload lottery configuration. Requires admin permission.
 */
public class ReloadCommand extends LotterySubCommand {
    
    public ReloadCommand(GLottery plugin) {
        super("reload", "Reload lottery configuration", "glottery.admin", false, plugin);
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Only the lottery manager's reload is invoked. A failure is reported to the sender,
        // logged as severe and not rethrown.
        try {
            // Reload the lottery configuration
            getLottery().reloadConfig();
            
            // Send success message to admin
            sender.sendMessage("§aLottery configuration reloaded successfully!");
        } catch (Exception e) {
            // Send error message if reload fails
            sender.sendMessage("§cFailed to reload configuration: " + e.getMessage());
            plugin.getLogger().severe("Error reloading lottery config: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
