/*
 * Shows the lottery status to the sender, with a jackpot equal to the current pot times the
 * configured draw portion. Senders with the glottery.admin permission, or operators, get every
 * configuration line. Everyone else gets only the jackpot and the next draw. Each line is a
 * config-keyed message template with one placeholder filled in. The next draw time is parsed and
 * humanized, and the raw string is shown when that fails.
 */
package net.dalrador.craft.lottery.commands;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.util.DateTimeHumanizer;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;

import org.bukkit.command.CommandSender;

/**
 * Command to display lottery status information with role-based access
 */
public class StatusCommand extends LotterySubCommand {
    
    public StatusCommand(GLottery plugin) {
        super("status", "View lottery status", null, false, plugin);
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        ConfigManager config = getConfig();
        DataManager data = getData();
        
        double currentPot = data.getCurrentPot();
        double drawPortion = config.getDrawPortion();
        // Worked example: a pot of 1000 with a portion of 0.5 gives a jackpot of 500, shown as
        // "500.00" by the %.2f formats below.
        double jackpot = currentPot * drawPortion;
        String nextDrawText = getNextDrawHumanized();
        
        // Check if user has admin permissions
        boolean isAdmin = sender.hasPermission("glottery.admin") || sender.isOp();
        
        // Either the permission or operator status alone is enough to see the admin view.
        if (isAdmin) {
            // Full status for admins
            sendConfigMessage(sender, "status-header");
            sendConfigMessage(sender, "status-currency", "{currency}", config.getCurrencyType());
            sendConfigMessage(sender, "status-price", "${price}", String.valueOf(config.getTicketPrice()));
            sendConfigMessage(sender, "status-pot", "${pot}", String.format("%.2f", currentPot));
            sendConfigMessage(sender, "status-jackpot", "${jackpot}", String.format("%.2f", jackpot));
            // The portion becomes a whole percent by truncating, not rounding, so 0.755 shows as
            // 75.
            sendConfigMessage(sender, "status-portion", "{portion}", String.valueOf((int)(drawPortion * 100)));
            sendConfigMessage(sender, "status-draws", "{draws}", String.valueOf(data.getTotalDraws()));
            sendConfigMessage(sender, "status-cron", "{cron}", config.getDrawCron());
            sendConfigMessage(sender, "status-min-players", "{min}", String.valueOf(config.getMinPlayers()));
            sendConfigMessage(sender, "status-next-draw", "{next}", nextDrawText);
        } else {
            // Limited status for regular players
            sendConfigMessage(sender, "status-header");
            // Players use a separate template key from the admin jackpot line, so the two lines
            // can be worded differently.
            sendConfigMessage(sender, "status-jackpot-player", "${jackpot}", String.format("%.2f", jackpot));
            sendConfigMessage(sender, "status-next-draw", "{next}", nextDrawText);
        }
    }

    /**
     * Get the next draw time in a human-readable format
     */
    private String getNextDrawHumanized() {
        String nextTimeStr = getLottery().getNextDrawTime();
        
        try {
            // A null value and the two sentinel texts are returned unchanged, so players see the
            // lottery's own wording instead of a parse error.
            if (nextTimeStr == null || nextTimeStr.equals("Manual draws only") || nextTimeStr.startsWith("Invalid")) {
                return nextTimeStr;
            }
            

            // The string must match this exact pattern. Anything else throws, and the catch below
            // handles it.
            LocalDateTime nextTime = LocalDateTime.parse(nextTimeStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            

            // The parsed local time is read in the JVM's default zone before it is humanized.
            Instant nextInstant = nextTime.atZone(ZoneId.systemDefault()).toInstant();
            

            return DateTimeHumanizer.humanizeUntil(nextInstant);
            
        } catch (Exception e) {

            // Any failure shows the raw next-draw string rather than hiding it.
            return nextTimeStr;
        }
    }
}
