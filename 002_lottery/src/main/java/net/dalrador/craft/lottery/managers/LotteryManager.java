/*
 * Runs the lottery round: it sells tickets for money, keeps the pot, schedules automatic draws and
 * a reminder before each one, and sends pot and donation notices in game and to Discord. Ticket
 * counts live in a TicketManager, and the pot lives in DataManager. The currency comes from config
 * and falls back to item currency when the configured one is unavailable. Draws are scheduled by
 * cron only after initializeScheduling is called, and rescheduleDraws and reloadConfig cancel and
 * rebuild the draw job and the reminder task. Ticket purchases and donations both feed
 * checkPotMilestone, which reads and writes lastAnnouncedMilestone.
 */
package net.dalrador.craft.lottery.managers;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.notification.PlayerNotificationService;
import net.dalrador.craft.lottery.common.notification.StickyNotification;
import net.dalrador.craft.lottery.common.signal.SignalBus;
import net.dalrador.craft.lottery.common.util.BuffManager;
import net.dalrador.craft.lottery.common.util.CronScheduler;
import net.dalrador.craft.lottery.common.util.DateTimeHumanizer;
import net.dalrador.craft.lottery.common.util.EconomyManager;
import net.dalrador.craft.lottery.common.util.FoliaSupport;
import net.dalrador.craft.lottery.common.util.MessageManager;
import net.dalrador.craft.lottery.common.util.StatisticsManager;
import net.dalrador.craft.lottery.orchestrators.DrawOrchestrator;
import net.dalrador.craft.lottery.orchestrators.OfflineDeliveryManager;
import net.dalrador.craft.lottery.signals.TicketPurchasedSignal;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class LotteryManager {

    private final GLottery plugin;
    private final ConfigManager config;
    private final DataManager data;
    private final EconomyManager economy;
    private final StatisticsManager stats;
    /**
     * Draws are registered on this scheduler under the job name "lottery-draw", which
     * rescheduleDraws later cancels by that same name.
     */
    private final CronScheduler scheduler;

    // Ticket management is handled by TicketManager
    private final TicketManager ticketManager;

    // Reminder tasks
    protected BukkitTask reminderTask;

    // Pot milestone tracking
    private double lastAnnouncedMilestone = 0;

    /**
     * Builds its economy, statistics and scheduler through the overridable create methods, then
     * applies the currency settings from config; it schedules nothing until initializeScheduling
     * is called.
     */
    public LotteryManager(GLottery plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.data = plugin.getDataManager();
        this.economy = createEconomyManager();
        this.stats = createStatisticsManager();
        this.scheduler = createCronScheduler();

        // Initialize ticket management
        this.ticketManager = new TicketManager(plugin, data);

        // Load currency settings from config
        String configuredCurrency = config.getCurrencyType();
        // valueOf throws IllegalArgumentException when the config value is not an exact
        // CurrencyType constant name, so construction fails on an unknown type rather than falling
        // back.
        EconomyManager.CurrencyType currencyType = EconomyManager.CurrencyType.valueOf(configuredCurrency);

        // Validate that the configured currency type is available
        if (!economy.isCurrencyTypeAvailable(currencyType)) {
            plugin.getLogger().warning("Configured currency type '" + configuredCurrency + "' is not available. " +
                    "Falling back to " + EconomyManager.CurrencyType.ITEM + " currency.");
            currencyType = EconomyManager.CurrencyType.ITEM;
        }

        economy.setCurrencyType(currencyType);
        // The item material must be an exact Material constant name or valueOf throws; this
        // material is set even when the currency type is not ITEM.
        economy.setItemCurrency(Material.valueOf(config.getCurrencyItem()));
    }

    /**
     * Public method to initialize scheduled tasks after construction
     */
    public void initializeScheduling() {
        // Kept separate from the constructors so the scheduled draw callback, which calls
        // performDraw on this instance, is only registered once the manager is fully built.
        scheduleDraws();
    }

    // Constructor that uses already-initialized managers
    public LotteryManager(GLottery plugin, EconomyManager economy, StatisticsManager stats, CronScheduler scheduler) {
        // Takes the economy, statistics and scheduler from the caller and skips the currency
        // setup, so the supplied EconomyManager keeps whatever currency type and item it already
        // has.
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        this.data = plugin.getDataManager();
        this.economy = economy;
        this.stats = stats;
        this.scheduler = scheduler;

        // Initialize ticket management
        this.ticketManager = new TicketManager(plugin, data);
    }

    protected EconomyManager createEconomyManager() {
        return new EconomyManager(plugin);
    }

    protected StatisticsManager createStatisticsManager() {
        return new StatisticsManager();
    }

    protected CronScheduler createCronScheduler() {
        return new CronScheduler(plugin);
    }

    public void handlePlayerJoin(Player player) {
        ticketManager.handlePlayerJoin(player);
    }

    public boolean buyTickets(Player player, int amount) {
        // For example, a price of 10 and an amount of 3 gives a cost of 30; the amount is used as
        // given.
        double cost = config.getTicketPrice() * amount;

        if (!economy.has(player, cost)) {
            MessageManager.sendFormatted(player, config.getMessage("not-enough-money"));
            return false;
        }

        // Money is taken before any ticket is recorded, so a failed withdrawal leaves the tickets
        // and the pot unchanged.
        if (!economy.withdraw(player, cost)) {
            MessageManager.sendFormatted(player, "&cFailed to process payment.");
            return false;
        }

        UUID playerId = player.getUniqueId();

        // Use TicketManager to handle ticket purchase
        ticketManager.buyTickets(playerId, player.getName(), amount);

        // Update pot
        double oldPot = data.getCurrentPot();
        // The whole payment goes into the pot, so 30 paid on a pot of 100 gives 130.
        double newPot = oldPot + cost;
        data.setCurrentPot(newPot);

        // Update statistics
        stats.incrementPlayer(playerId.toString(), "tickets_bought", amount);
        stats.incrementGlobal("total_tickets_sold", amount);

        // Send success message
        String message = config.getMessage("ticket-bought")
                .replace("{amount}", String.valueOf(amount))
                .replace("{total}", String.valueOf(ticketManager.getTickets(playerId)));
        // The {total} value is the player's in-memory count after the purchase, including tickets
        // carried over by name at join.
        MessageManager.sendFormatted(player, message);

        // Publish ticket purchase signal
        SignalBus.publish(new TicketPurchasedSignal(playerId, amount, (long) newPot));

        // Check for pot milestone and announce
        checkPotMilestone(oldPot, newPot);

        return true;
    }

    /**
     * Each draw builds a new DrawOrchestrator that shares this manager's config, data and
     * TicketManager.
     */
    public void performDraw() {
        new DrawOrchestrator(
            this,
            config,
            data,
            ticketManager
        ).executeDraw();
    }

    private void scheduleDraws() {
        String cronExpression = config.getDrawCron();

        // Logger may be unavailable
        if (plugin != null && plugin.getLogger() != null) {
            plugin.getLogger().info("Scheduling lottery draws with cron: " + cronExpression);
        }

        // A cron value of "0" turns off automatic draws, and with them the reminder.
        if (!"0".equals(cronExpression)) {
            scheduler.schedule("lottery-draw", cronExpression, this::performDraw);
            // Schedule reminder for next draw
            scheduleReminderForNextDraw();
        } else {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Automatic draws disabled (cron = '0')");
            }
        }
    }

    public void scheduleReminderForNextDraw() {
        int minutes = config.getReminderMinutes();
        // Reminders need both a positive lead time and broadcasting turned on; if either is
        // missing, no task is scheduled and any existing reminder task is left as it is.
        if (minutes <= 0 || !config.shouldBroadcastReminders()) {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Reminders disabled (minutes=" + minutes + ", broadcast=" + config.shouldBroadcastReminders() + ")");
            }
            return; // Reminder disabled
        }

        String cron = config.getDrawCron();
        if ("0".equals(cron)) {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Reminders disabled (cron = '0')");
            }
            return; // Manual draws only, no reminders
        }

        // A null next time is treated as an invalid cron expression.
        String nextStr = scheduler.getNextExecutionTime(cron);
        if (nextStr == null) {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().warning("Invalid cron expression: " + cron);
            }
            return;
        }

        try {
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // The next execution time must be in "yyyy-MM-dd HH:mm:ss" form; any other form makes
            // parse throw, and the catch below logs it.
            LocalDateTime next = LocalDateTime.parse(nextStr, fmt);
            LocalDateTime reminderAt = next.minusMinutes(minutes);
            Duration until = Duration.between(LocalDateTime.now(), reminderAt);

            // For example, a draw 10 minutes away with a 15-minute lead puts the reminder 5
            // minutes in the past, so none is scheduled.
            if (until.isNegative() || until.isZero()) {
                if (plugin != null && plugin.getLogger() != null) {
                    plugin.getLogger().info("Reminder time already passed, skipping");
                }
                return;
            }

            // Server ticks run at 20 per second, so a reminder 90 seconds away becomes 1800 ticks;
            // fractions of a second are dropped.
            long ticks = until.getSeconds() * 20L;

            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().info("Scheduling reminder for " + reminderAt + " (" + ticks + " ticks from now)");
            }

            // Cancel previous reminder
            if (reminderTask != null) {
                // Cancelling first keeps only one pending reminder when this method runs again.
                reminderTask.cancel();
                reminderTask = null;
            }

            // Schedule reminder using our own scheduler (not CronScheduler)
            scheduleReminderTask(ticks, () -> {
                String timeStr = formatReminderMinutes(minutes);
                String msg = config.getMessage("draw-soon").replace("{time}", timeStr);

                // Broadcast in-game
                if (config.shouldBroadcastReminders()) {
                    MessageManager.broadcastFormatted(msg);
                }

                // Discord notification
                DiscordNotifier discordNotifier = plugin.getDiscordNotifier();
                if (discordNotifier != null && discordNotifier.isEnabled()) {
                    String potFormatted = formatPrizeAmount(data.getCurrentPot());
                    // Read when the reminder fires, so it gives the draw after that moment.
                    String nextDrawTime = getNextDrawTime();
                    discordNotifier.sendDrawReminder(timeStr, potFormatted, nextDrawTime);
                }
            });
        } catch (Exception e) {
            if (plugin != null && plugin.getLogger() != null) {
                plugin.getLogger().warning("Failed to schedule draw reminder: " + e.getMessage());
            }
        }
    }

    /**
     * Schedule a reminder task through the Folia compatibility shim
     */
    protected void scheduleReminderTask(long ticks, Runnable r) {
        // FoliaSupport returns an untyped handle; only a BukkitTask is kept, and otherwise
        // reminderTask stays null and the cancel steps cannot reach it.
        Object taskHandle = FoliaSupport.scheduleDelayed(plugin, r, ticks);
        if (taskHandle instanceof BukkitTask) {
            reminderTask = (BukkitTask) taskHandle;
        }
    }

    private String formatReminderMinutes(int minutes) {
        // Under an hour stays in short form, for example 45 gives "45m"; 60 or more goes to
        // DateTimeHumanizer.
        if (minutes < 60) {
            return minutes + "m";
        }
        return DateTimeHumanizer.humanize(Duration.ofMinutes(minutes));
    }

    /**
     * Uses the economy's own formatting when it succeeds and is not null; otherwise whole amounts
     * print without decimals, so 250.0 gives "250", and others use two places, so 12.5 gives
     * "12.50".
     */
    public String formatPrizeAmount(double amount) {
        try {
            String formatted = economy.format(amount);
            if (formatted != null) {
                return formatted;
            }
        } catch (Exception ignored) {}
        if (amount == Math.floor(amount)) return String.valueOf((long) amount);
        return String.format("%.2f", amount);
    }

    /**
     * Check if a pot milestone was reached and announce it
     */
    private void checkPotMilestone(double oldPot, double newPot) {
        // Milestones are only tracked when Discord notifying is on, so lastAnnouncedMilestone does
        // not change while it is off.
        DiscordNotifier discordNotifier = plugin.getDiscordNotifier();

        if (discordNotifier == null || !discordNotifier.isEnabled()) return;

        // Get milestone thresholds from the lottery config
        List<Double> milestones = plugin.getLotteryConfigLoader().getPotMilestoneThresholds();

        // A pot below the last announced milestone was drawn down since, so a new round starts.
        if (oldPot < lastAnnouncedMilestone) lastAnnouncedMilestone = 0;

        // Check if we crossed any milestone
        for (int i = milestones.size() - 1; i >= 0; i--) {
            // The thresholds are scanned from last to first, and the loop stops at the first
            // match, so one change announces at most one milestone. For example, with thresholds
            // [1000, 5000] and the pot going from 900 to 6000, only 5000 is announced, and 1000 is
            // not announced later in that round.
            double milestone = milestones.get(i);
            // A threshold must be crossed by this change and lie above the last one announced in
            // this round.
            if (oldPot < milestone && newPot >= milestone && lastAnnouncedMilestone < milestone) {
                // Announce this milestone
                String milestoneFormatted = formatPrizeAmount(milestone);
                String nextDrawTime = getNextDrawTime();
                discordNotifier.sendPotMilestone(milestoneFormatted, nextDrawTime);
                lastAnnouncedMilestone = milestone;
                break;
            }
        }
    }

    // Getter methods for PlaceholderManager
    public double getCurrentPot() {
        return data.getCurrentPot();
    }

    /**
     * Returns text in every case, never null, so placeholders can show it directly.
     */
    public String getNextDrawTime() {
        String cron = config.getDrawCron();
        if ("0".equals(cron)) {
            return "Manual draws only";
        }

        String nextTime = scheduler.getNextExecutionTime(cron);
        return nextTime != null ? nextTime : "Invalid cron expression: " + cron;
    }

    // Configuration reload methods
    public void rescheduleDraws() {
        // Cancel existing draws
        scheduler.cancel("lottery-draw");
        // The reminder is cancelled here as well, because scheduleDraws only replaces it when
        // reminders are still enabled.
        if (reminderTask != null) {
            reminderTask.cancel();
            reminderTask = null;
        }

        // Reschedule with new configuration
        scheduleDraws();
    }

    /**
     * Repeats the constructor's currency setup on the new config values, so an unknown type or
     * material name makes valueOf throw before the draws are rescheduled.
     */
    public void reloadConfig() {
        // Reload config
        config.reload();

        // Reload currency settings
        String configuredCurrency = config.getCurrencyType();
        EconomyManager.CurrencyType currencyType = EconomyManager.CurrencyType.valueOf(configuredCurrency);

        // Validate that the configured currency type is available
        if (!economy.isCurrencyTypeAvailable(currencyType)) {
            plugin.getLogger().warning("Configured currency type '" + configuredCurrency + "' is not available. " +
                    "Falling back to " + EconomyManager.CurrencyType.ITEM + " currency.");
            currencyType = EconomyManager.CurrencyType.ITEM;
        }

        economy.setCurrencyType(currencyType);
        economy.setItemCurrency(Material.valueOf(config.getCurrencyItem()));

        // Reschedule draws
        rescheduleDraws();
    }

    public Map<String, Integer> getLeaderboard() {
        return ticketManager.getLeaderboard();
    }

    public void manualRaffle() {
        performDraw();
    }

    /**
     * The amount is added directly to the pot without any withdrawal here, so the caller must
     * already have taken the money.
     */
    public void donateToPot(double amount, boolean isPrivate) {
        double oldPot = data.getCurrentPot();
        double newPot = oldPot + amount;
        data.setCurrentPot(newPot);

        if (!isPrivate) {
            // Broadcast donation message
            String message = config.getMessage("donate-success").replace("{amount}", String.valueOf(amount));
            MessageManager.broadcastFormatted(message);

            // Send Discord notification for public donations
            DiscordNotifier discordNotifier = plugin.getDiscordNotifier();
            if (discordNotifier != null && discordNotifier.isEnabled()) {
                String amountFormatted = formatPrizeAmount(amount);
                String newPotFormatted = formatPrizeAmount(newPot);
                discordNotifier.sendPotDonation(amountFormatted, newPotFormatted);
            }
        }

        // Check for milestone after donation
        checkPotMilestone(oldPot, newPot);
    }

    // Getter methods
    public EconomyManager getEconomy() {
        return economy;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public StatisticsManager getStats() {
        return this.stats;
    }

    public PlayerNotificationService getNotificationService() {
        // Read from the plugin on each call: GLottery creates the service after this manager.
        return plugin.getNotificationService();
    }

    /**
     * Prize handling is delegated to a new OfflineDeliveryManager for each call, and then any
     * buffs queued by player name are applied.
     */
    public void handlePrizeDeliveryCallback(Player player, UUID playerId, StickyNotification notification) {
        OfflineDeliveryManager offlineDelivery = new OfflineDeliveryManager(this, config, data);
        offlineDelivery.handlePrizeDeliveryCallback(player, playerId, notification);

        // Apply any buffs that were queued while the player was offline
        String playerName = player.getName();
        List<String> pendingBuffs = data.getPendingBuffs(playerName);
        if (pendingBuffs != null && !pendingBuffs.isEmpty()) {
            try {
                BuffManager.applyEffectsFromStringsImmediate(player, pendingBuffs);
                // The queue is cleared only after the effects apply without an exception, so a
                // failed apply keeps the buffs queued.
                data.clearPendingBuffs(playerName);
                MessageManager.sendFormatted(player, "&aYour lottery buffs have been applied!");
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to apply pending buffs for player " + playerName + ": " + ex.getMessage());
            }
        }
    }

}
