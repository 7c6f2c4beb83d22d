/*
 * Prints a console-only diagnostic dump in four blocks: system and platform details, the active
 * configuration, the current lottery state, and whether each manager reference is present. Any
 * sender other than the console gets one refusal line and no data. The state block derives ticket
 * and player totals from the leaderboard map and lists the five largest holders. The next draw is
 * printed both raw and humanized, and the humanized part falls back to "N/A".
 */
package net.dalrador.craft.lottery.commands;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.util.DateTimeHumanizer;
import net.dalrador.craft.lottery.common.util.EconomyManager;
import net.dalrador.craft.lottery.common.util.FoliaSupport;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;
import net.dalrador.craft.lottery.managers.LotteryManager;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Command to display comprehensive technical information for server integrators (console only)
 */
public class TechSupportCommand extends LotterySubCommand {
    
    public TechSupportCommand(GLottery plugin) {
        // Unlike the status command, this one passes "glottery.admin" as its permission to the
        // parent command.
        super("tech-support", "Show comprehensive technical information (console only)", "glottery.admin", false, true, plugin);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The console check comes before any manager is read, so even players holding the admin
        // permission are refused here.
        if (!(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage("§cThis command is only available from the console.");
            return;
        }

        ConfigManager config = getConfig();
        DataManager data = getData();
        LotteryManager lottery = getLottery();

        sender.sendMessage("§6=== G-LOTTERY TECH SUPPORT INFORMATION ===");
        sender.sendMessage("");

        // System Information
        sender.sendMessage("§e--- SYSTEM INFORMATION ---");
        sender.sendMessage("§7Plugin Version: §f1.2.0");
        sender.sendMessage("§7Server Type: §f" + FoliaSupport.getServerType());
    // The line reads "Detected" only when the lottery's economy reports the VAULT currency type as
    // available.
    sender.sendMessage("§7Economy/Vault Provider: §f" +
            (lottery.getEconomy().isCurrencyTypeAvailable(EconomyManager.CurrencyType.VAULT) ? "Detected" : "Not Detected"));
        sender.sendMessage("§7Java Version: §f" + System.getProperty("java.version"));
        sender.sendMessage("§7Bukkit Version: §f" + plugin.getServer().getVersion());
        sender.sendMessage("");

        // Configuration Information
        sender.sendMessage("§e--- CONFIGURATION ---");
        sender.sendMessage("§7Currency Type: §f" + config.getCurrencyType());
        // The comparison is exact and case-sensitive, so the item line appears only when the
        // currency type string is exactly "ITEM".
        if ("ITEM".equals(config.getCurrencyType())) {
            sender.sendMessage("§7Currency Item: §f" + config.getCurrencyItem());
        }
        sender.sendMessage("§7Ticket Price: §f" + config.getTicketPrice());
        sender.sendMessage("§7Draw Cron: §f" + config.getDrawCron());
        sender.sendMessage("§7Draw Portion: §f" + config.getDrawPortion());
        sender.sendMessage("§7Minimum Players: §f" + config.getMinPlayers());
        sender.sendMessage("§7Reminder Minutes: §f" + config.getReminderMinutes());
        sender.sendMessage("§7Broadcast Winners: §f" + config.shouldBroadcastWinners());
        sender.sendMessage("§7Broadcast Reminders: §f" + config.shouldBroadcastReminders());
        sender.sendMessage("");

        // Current State Information
        sender.sendMessage("§e--- CURRENT STATE ---");
        sender.sendMessage("§7Current Pot: §f" + String.format("%.2f", data.getCurrentPot()));
        // The raw stored string is printed first and the humanized form follows in parentheses, so
        // a parse failure still leaves the raw value visible.
        sender.sendMessage("§7Next Draw Time: §f" + lottery.getNextDrawTime() + " §7(" + getNextDrawHumanized() + ")");
        
        Map<String, Integer> leaderboard = lottery.getLeaderboard();
        // Tickets are summed over every leaderboard entry, and players are counted as map entries.
        // For example, {A=3, B=5} gives 8 tickets and 2 players.
        int totalTickets = leaderboard.values().stream().mapToInt(Integer::intValue).sum();
        int totalPlayers = leaderboard.size();
        
        sender.sendMessage("§7Total Tickets Sold: §f" + totalTickets);
        sender.sendMessage("§7Total Players: §f" + totalPlayers);
        
        // The top-five header is skipped entirely when nobody holds tickets.
        if (!leaderboard.isEmpty()) {
            sender.sendMessage("§7Top 5 Players:");
            // Entries are sorted by ticket count in descending order and cut to five. With {A=3,
            // B=5, C=1}, the lines print B, then A, then C.
            leaderboard.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5)
                .forEach(entry -> sender.sendMessage("§8  - §f" + entry.getKey() + ": §e" + entry.getValue() + " tickets"));
        }
        sender.sendMessage("");

        // Plugin Status
        sender.sendMessage("§e--- PLUGIN STATUS ---");
        sender.sendMessage("§7Plugin Enabled: §f" + plugin.isEnabled());
        // These lines report only whether each reference is non-null at this point.
        sender.sendMessage("§7Lottery Manager: §f" + (lottery != null ? "Initialized" : "Null"));
        sender.sendMessage("§7Config Manager: §f" + (config != null ? "Initialized" : "Null"));
        sender.sendMessage("§7Data Manager: §f" + (data != null ? "Initialized" : "Null"));
        sender.sendMessage("§7Notification Service: §f" + (plugin.getNotificationService() != null ? "Initialized" : "Null"));
        
        sender.sendMessage("");
        sender.sendMessage("§6=== END TECH SUPPORT INFORMATION ===");
    }

    /**
     * Get the next draw time in a human-readable format
     */
    private String getNextDrawHumanized() {
        String nextTimeStr = getLottery().getNextDrawTime();
        
        try {
            if (nextTimeStr == null || nextTimeStr.equals("Manual draws only") || nextTimeStr.startsWith("Invalid")) {
                // Unlike the status command, a null value and the sentinel texts all become "N/A"
                // here, because the raw value is already printed beside it.
                return "N/A";
            }
            
            // Parse the formatted date string
            LocalDateTime nextTime = LocalDateTime.parse(nextTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            
            // Convert to Instant
            Instant nextInstant = nextTime.atZone(ZoneId.systemDefault()).toInstant();
            
            // Generate human-readable time
            return DateTimeHumanizer.humanizeUntil(nextInstant);
            
        } catch (Exception e) {
            // Parse or humanize failures also collapse to "N/A".
            return "N/A";
        }
    }
}
