package net.dalrador.craft.lottery.commands;

import java.util.Map;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.util.MessageManager;

import org.bukkit.command.CommandSender;

/**
 * Command to display lottery ticket holders leaderboard. Available to all users.
 */
public class LeaderboardCommand extends LotterySubCommand {

    public LeaderboardCommand(GLottery plugin) {
        super("leaderboard", "View current ticket holders", null, false, plugin);
    }

    /**
     * Shows at most 10 entries, highest ticket count first. The sort is stable, so ties keep the
     * map's iteration order.
     */
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Get leaderboard data from lottery manager
        Map<String, Integer> leaderboard = getLottery().getLeaderboard();
        
        // An empty map sends only the empty message, without the header.
        if (leaderboard.isEmpty()) {
            sendConfigMessage(sender, "leaderboard-empty");
            return;
        }
        
        // Send leaderboard header
        sendConfigMessage(sender, "leaderboard-header");
        
        // Display top 10 players by ticket count
        leaderboard.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(10)
                .forEach(entry -> {
                    // Create message for each leaderboard entry
                    String message = getConfig().getMessage("leaderboard-entry")
                            .replace("{player}", entry.getKey())
                            .replace("{tickets}", String.valueOf(entry.getValue()));
                    // Use MessageManager to support gradients and color codes in leaderboard entries
                    MessageManager.sendFormatted(plugin, sender, message);
                });
    }
}
