package net.dalrador.craft.lottery.orchestrators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.notification.PlayerNotificationService;
import net.dalrador.craft.lottery.common.signal.SignalBus;
import net.dalrador.craft.lottery.common.util.AllocOptions;
import net.dalrador.craft.lottery.common.util.BuffManager;
import net.dalrador.craft.lottery.common.util.EconomyManager;
import net.dalrador.craft.lottery.common.util.FoliaSupport;
import net.dalrador.craft.lottery.common.util.MessageManager;
import net.dalrador.craft.lottery.common.util.NotificationUtils;
import net.dalrador.craft.lottery.common.util.WeightedSliceAllocator;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;
import net.dalrador.craft.lottery.managers.DiscordNotifier;
import net.dalrador.craft.lottery.managers.LotteryManager;
import net.dalrador.craft.lottery.managers.TicketManager;
import net.dalrador.craft.lottery.signals.LotteryDrawCompletedSignal;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orchestrates the lottery draw operation and all related post-draw activities.
 * 
 * This orchestrator is responsible for:
 * - Executing lottery draws after checking the minimum player count
 * - Managing prize distribution to winners
 * - Coordinating buff application for all participating players
 * - Updating lottery statistics and notifications
 * - Handling both online and offline winners
 * - Scheduling the reminder for the next draw
 * 
 * The draw process includes minimum player validation, winner selection,
 * prize delivery (both currency and items), buff distribution, and
 * notifications for all players.
 */
public class DrawOrchestrator {
    
    private final LotteryManager lotteryManager;
    private final ConfigManager config;
    private final DataManager data;
    private final TicketManager ticketManager;
    private final DiscordNotifier discordNotifier;
    
    /**
     * discordNotifier stays null unless the plugin is a GLottery; every Discord call below checks
     * for null before use.
     */
    public DrawOrchestrator(LotteryManager lotteryManager, ConfigManager config, DataManager data, TicketManager ticketManager) {
        this.lotteryManager = lotteryManager;
        this.config = config;
        this.data = data;
        this.ticketManager = ticketManager;
        
        // Get Discord notifier from main plugin
        this.discordNotifier = (lotteryManager.getPlugin() instanceof GLottery) ? 
            ((GLottery) lotteryManager.getPlugin()).getDiscordNotifier() : null;
    }
    
    /**
     * Execute a lottery draw if conditions are met
     */
    public void executeDraw() {
        // When the draw is cancelled here, the no-winner broadcast has already gone out, and
        // tickets, pot and statistics stay as they were; only the next reminder is scheduled.
        if (!validateDrawEligibility()) {
            lotteryManager.scheduleReminderForNextDraw();
            return;
        }
        
        // A null winner ends the draw with the same broadcast used for the minimum-player
        // cancellation, and tickets are not cleared.
        UUID winnerId = ticketManager.selectWinner();
        if (winnerId == null) {
            broadcastNoWinner();
            lotteryManager.scheduleReminderForNextDraw();
            return;
        }
        
        // The order matters: the result captures the pot before updateStatistics lowers it, and
        // the buffs read the ticket map before cleanup clears it.
        DrawResult result = prepareDrawResult(winnerId);
        deliverPrize(result);
        updateStatistics(result);
        broadcastWinner(result);
        applyPerTicketBuffs(result);
        // Buff failures are caught inside applyPerTicketBuffs, so tickets are still cleared and
        // the signal is still published.
        cleanup();
        // Publish domain event for observers
        SignalBus.publish(
            new LotteryDrawCompletedSignal(null, result.winnerId, (long) result.prize)
        );
    }
    
    /**
     * Check if draw can proceed (minimum players requirement)
     */
    private boolean validateDrawEligibility() {
        int minPlayers = config.getMinPlayers();
        Map<UUID, Integer> allTickets = ticketManager.getAllTickets();
        // Only entries with a positive, non-null ticket count count as players. The minimum is
        // compared against players, not tickets.
        int distinctPlayers = (int) allTickets.values().stream().filter(v -> v != null && v > 0).count();
        
        if (distinctPlayers < minPlayers) {
            // Safe logging with null check
            JavaPlugin plugin = lotteryManager.getPlugin();
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Draw cancelled - only " + distinctPlayers + 
                    " players, minimum required: " + minPlayers);
            }
            broadcastNoWinner();
            return false;
        }
        
        // Safe logging with null check
        JavaPlugin plugin = lotteryManager.getPlugin();
        if (plugin != null && plugin.getLogger() != null) {
            // The "tickets" figure is the number of map entries, not the sum of the ticket counts.
            plugin.getLogger().info("Performing lottery draw - current pot: " + 
                data.getCurrentPot() + ", tickets: " + allTickets.size());
        }
        return true;
    }
    
    /**
     * Prepare draw result with winner info and prize calculation
     */
    private DrawResult prepareDrawResult(UUID winnerId) {
        Player winnerPlayer = Bukkit.getPlayer(winnerId);
        String winnerName = ticketManager.getPlayerName(winnerId);
        double pot = data.getCurrentPot();
        // Example: a pot of 1000 with a draw portion of 0.5 gives a prize of 500, which leaves 500
        // in the pot.
        double prize = pot * config.getDrawPortion();
        
        return new DrawResult(winnerId, winnerName, winnerPlayer, prize, pot);
    }
    
    /**
     * Deliver prize to winner based on online/offline status and currency type
     */
    private void deliverPrize(DrawResult result) {
        if (result.winnerPlayer != null) {
            deliverPrizeToOnlineWinner(result);
        } else {
            deliverPrizeToOfflineWinner(result);
        }
    }
    
    /**
     * Deliver prize to online winner based on currency type
     */
    private void deliverPrizeToOnlineWinner(DrawResult result) {
        // The economy's own type, which is ITEM when the configured VAULT was not available.
        EconomyManager.CurrencyType currencyType = lotteryManager.getEconomy().getCurrencyType();
        
        if (currencyType == EconomyManager.CurrencyType.VAULT) {
            lotteryManager.getEconomy().deposit(result.winnerPlayer, result.prize);
        } else {
            boolean deposited = false;
            try {
                // Only a prize that fits whole is handed over; the rest would stay in the inventory
                // and again in the claim below.
                deposited = lotteryManager.getEconomy().getAvailableSpaceForItem(result.winnerPlayer) >= (int) result.prize
                    && lotteryManager.getEconomy().deposit(result.winnerPlayer, result.prize);
            } catch (Exception ex) {
                JavaPlugin plugin = lotteryManager.getPlugin();
                if (plugin != null && plugin.getLogger() != null) {
                    plugin.getLogger().warning("Failed to deposit item prize to player " + result.winnerPlayer.getUniqueId() + " : " + ex.getMessage());
                }
            }
            if (deposited) {
                // Item prizes are whole items. The cast truncates, so a prize of 12.9 is announced
                // as 12.
                String itemMsg = config.getMessage("item-prize-received")
                    .replace("{amount}", String.valueOf((int) result.prize))
                    .replace("{item}", lotteryManager.getEconomy().getItemCurrencyMaterial().name());
                MessageManager.sendFormatted(lotteryManager.getPlugin(), result.winnerPlayer, itemMsg);
            } else {
                // Stored for /lottery claim as for an offline winner, who is also told he won
                deliverPrizeToOfflineWinner(result);
                JavaPlugin plugin = lotteryManager.getPlugin();

                // Notify them about inventory space and claim command
                String msg = config.getMessage("claim-inventory-full")
                        .replace("{amount}", String.valueOf((int) result.prize))
                        .replace("{item}", lotteryManager.getEconomy().getItemCurrencyMaterial().name())
                        .replace("{needed}", String.valueOf(Math.max(0, (int) result.prize - lotteryManager.getEconomy().getAvailableSpaceForItem(result.winnerPlayer))));
                MessageManager.sendFormatted(plugin, result.winnerPlayer, msg);
            }
        }
    }
    
    /**
     * Deliver prize to offline winner through the offline delivery manager
     */
    private void deliverPrizeToOfflineWinner(DrawResult result) {
        OfflineDeliveryManager offlineDelivery = new OfflineDeliveryManager(lotteryManager, config, data);
        offlineDelivery.deliverPrizeToOffline(result.winnerId, result.winnerName, result.prize);
    }
    
    /**
     * Update all statistics and counters
     */
    private void updateStatistics(DrawResult result) {
        // Wins are keyed by name here and by UUID in the stats below.
        data.addPlayerWins(result.winnerName, result.prize);
        // Only the prize is removed; the rest of the pot carries over to the next draw.
        data.setCurrentPot(result.pot - result.prize);
        data.incrementTotalDraws();
        lotteryManager.getStats().incrementPlayer(result.winnerId.toString(), "wins", 1L);
        lotteryManager.getStats().incrementGlobal("total_draws", 1L);
        // The stat is a long, so the prize is truncated before it is compared with the stored
        // maximum.
        lotteryManager.getStats().setGlobal("largest_win", Math.max(lotteryManager.getStats().getGlobal("largest_win"), (long) result.prize));
    }
    
    /**
     * Broadcast winner announcement to all players and Discord
     */
    private void broadcastWinner(DrawResult result) {
        // Broadcast to Minecraft server
        if (config.shouldBroadcastWinners()) {
            String winnerMessage = config.getMessage("winner")
                .replace("{winner}", result.winnerName)
                .replace("{amount}", lotteryManager.formatPrizeAmount(result.prize));
            MessageManager.broadcastFormatted(winnerMessage);

            MessageManager.broadcastTitleFormatted(
                    "&eWe have a winner !!!",
                    "&a" + result.winnerName,
                    10, 70, 20
            );
        }
        
        // Send Discord notification
        if (discordNotifier != null && discordNotifier.isEnabled()) {
            String prizeFormatted = lotteryManager.formatPrizeAmount(result.prize);
            // This is the pot as it stood after updateStatistics, worked out from the captured
            // values.
            String remainingPot = lotteryManager.formatPrizeAmount(result.pot - result.prize);
            discordNotifier.sendWinnerAnnouncement(result.winnerName, prizeFormatted, remainingPot);
        }
    }
    
    /**
     * Broadcast no winner message and send Discord notification
     */
    private void broadcastNoWinner() {
        // This is shared by the minimum-player cancellation and the case where no winner is
        // selected.
        MessageManager.broadcastFormatted(config.getMessage("no-winner"));
        
        // Send Discord notification for cancelled draw
        if (discordNotifier != null && discordNotifier.isEnabled()) {
            String potFormatted = lotteryManager.formatPrizeAmount(data.getCurrentPot());
            discordNotifier.sendDrawCancelled("Not enough players to proceed with the draw", potFormatted);
        }
    }

    /**
     * Apply per-ticket buffs to all players who had tickets in the draw
     */
    private void applyPerTicketBuffs(DrawResult result) {
        if (!config.isPerTicketBuffsEnabled()) return;
        try {
            Map<UUID, Integer> ticketsByPlayer = ticketManager.getAllTickets();
            if (!config.isPerTicketApplyToWinners()) {
                // With winners excluded, the winner gets no allocation, so the winner-specific
                // message below cannot be reached.
                ticketsByPlayer.remove(result.winnerId);
            }
            Map<UUID, Integer> allocations = allocateBuffDurations(ticketsByPlayer);
            List<String> effectTemplates = config.getPerTicketEffects();
            JavaPlugin plugin = lotteryManager.getPlugin();
            for (Map.Entry<UUID, Integer> entry : allocations.entrySet()) {
                int seconds = entry.getValue();
                // A player whose allocation rounds to zero or less gets neither buffs nor a
                // message.
                if (seconds <= 0) continue;
                UUID playerId = entry.getKey();
                String playerName = ticketManager.getPlayerName(playerId);
                if (plugin != null) {
                    // The callback is expected to receive null for an offline player; in that case
                    // the buffs are stored instead of applied.
                    FoliaSupport.runOnPlayerThreadByUUID(plugin, playerId, onlinePlayer -> {
                        if (onlinePlayer != null) {
                            applyBuffsToOnlinePlayer(onlinePlayer, playerId, result.winnerId, seconds, effectTemplates);
                        } else {
                            storeBuffsForOfflinePlayer(playerId, playerName, seconds, effectTemplates);
                        }
                    });
                } else {
                    // Without a plugin there is no scheduler, so the player is looked up and
                    // buffed on the calling thread.
                    Player player = Bukkit.getPlayer(playerId);
                    if (player != null) {
                        applyBuffsToOnlinePlayer(player, playerId, result.winnerId, seconds, effectTemplates);
                    } else {
                        storeBuffsForOfflinePlayer(playerId, playerName, seconds, effectTemplates);
                    }
                }
            }
        } catch (Exception ex) {
            JavaPlugin plugin = lotteryManager.getPlugin();
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().warning("Failed to apply per-ticket buffs: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Allocate buff durations using the weighted slice allocator
     */
    private Map<UUID, Integer> allocateBuffDurations(Map<UUID, Integer> ticketsByPlayer) {
        AllocOptions allocOptions = new AllocOptions.Builder()
                .secondsPerTicket(config.getPerTicketSecondsPerTicket())
                .roundingUnitSeconds(config.getPerTicketRoundingUnitSeconds())
                .minPerPlayerSeconds(config.getPerTicketMinPerPlayerSeconds())
                .maxPerPlayerSeconds(config.getPerTicketMaxPerPlayerSeconds())
                .globalPoolMinSeconds(config.getPerTicketGlobalPoolMinSeconds())
                .globalPoolMaxSeconds(config.getPerTicketGlobalPoolMaxSeconds())
                .build();
        
        return WeightedSliceAllocator.allocateSeconds(ticketsByPlayer, allocOptions);
    }
    
    /**
     * Apply seconds to effect templates and return concrete effects
     */
    private List<String> applySecondsToEffectTemplates(List<String> effectTemplates, int seconds) {
        List<String> concreteEffects = new ArrayList<>();
        for (String tmpl : effectTemplates) {
            // Templates are colon-separated, and the third field always becomes the allocated
            // seconds. With 45 seconds: "a:b:c:d" gives "a:b:45" (fields past the third are
            // dropped), "a:b" gives "a:b:45", and "a" gives "a:45".
            String[] parts = tmpl.split(":");
            if (parts.length >= 3) {
                parts[2] = String.valueOf(seconds);
                concreteEffects.add(parts[0] + ":" + parts[1] + ":" + parts[2]);
            } else if (parts.length == 2) {
                concreteEffects.add(parts[0] + ":" + parts[1] + ":" + seconds);
            } else {
                concreteEffects.add(tmpl + ":" + seconds);
            }
        }
        return concreteEffects;
    }
    
    /**
     * Apply buffs to an online player
     */
    private void applyBuffsToOnlinePlayer(Player player, UUID playerId, UUID winnerId, int seconds, List<String> effectTemplates) {
        List<String> concreteEffects = applySecondsToEffectTemplates(effectTemplates, seconds);
        BuffManager.applyEffectsFromStringsImmediate(player, concreteEffects);
        
        boolean isWinner = playerId.equals(winnerId);
        String message;
        // The winner message is used only when winners are included in per-ticket buffs; otherwise
        // the standard message is sent.
        if (isWinner && config.isPerTicketApplyToWinners()) {
            message = config.getMessage("winner-buff-received").replace("{seconds}", String.valueOf(seconds));
        } else {
            message = config.getMessage("per-ticket-buff-received").replace("{seconds}", String.valueOf(seconds));
        }
        MessageManager.sendFormatted(lotteryManager.getPlugin(), player, message);
    }
    
    /**
     * Store buffs for an offline player
     */
    private void storeBuffsForOfflinePlayer(UUID playerId, String playerName, int seconds, List<String> effectTemplates) {
        List<String> concreteEffects = applySecondsToEffectTemplates(effectTemplates, seconds);
        // Pending buffs are stored by player name, not UUID.
        data.setPendingBuffs(playerName, concreteEffects);
        
        JavaPlugin plugin = lotteryManager.getPlugin();
        String buffMsg = config.getMessage("per-ticket-buff-received").replace("{seconds}", String.valueOf(seconds));
        PlayerNotificationService service = lotteryManager.getNotificationService();
        // A null player with a UUID means the notice goes through the notification service instead
        // of straight to chat.
        NotificationUtils.sendOrNotify(service, plugin, null, playerId, buffMsg, null, 0L);
    }
    
    /**
     * Clear tickets and handle next draw scheduling
     */
    private void cleanup() {
        // This must run after applyPerTicketBuffs, which reads the ticket map this clears.
        ticketManager.clearAllTickets();
        lotteryManager.scheduleReminderForNextDraw();
    }
    
    /**
     * Data class to hold draw result information
     */
    public static class DrawResult {
        public final UUID winnerId;
        public final String winnerName;
        /**
         * Null when the winner was offline at the moment the result was built; deliverPrize routes
         * on this.
         */
        public final Player winnerPlayer;
        public final double prize;
        /**
         * The pot before the prize is deducted.
         */
        public final double pot;
        
        public DrawResult(UUID winnerId, String winnerName, Player winnerPlayer, double prize, double pot) {
            this.winnerId = winnerId;
            this.winnerName = winnerName;
            this.winnerPlayer = winnerPlayer;
            this.prize = prize;
            this.pot = pot;
        }
    }
}
