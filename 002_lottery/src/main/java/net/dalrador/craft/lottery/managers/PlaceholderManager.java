/*
 * Answers PlaceholderAPI requests under the "glottery" identifier with lottery values such as the
 * pot, the ticket counts, the ticket price, the next draw time and the total number of draws. Each
 * request reads the current managers from the plugin and reaches LotteryManager's private
 * TicketManager by reflection. It returns null when something is missing or the key is unknown.
 */
package net.dalrador.craft.lottery.managers;

import java.lang.reflect.Field;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.dalrador.craft.lottery.GLottery;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderManager extends PlaceholderExpansion {

    private final GLottery plugin;

    public PlaceholderManager(GLottery plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "glottery";
    }

    @Override
    public @NotNull String getAuthor() {
        return this.plugin.getDescription().getAuthors().toString();
    }

    @Override
    public @NotNull String getVersion() {
        return this.plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // to prevent unregistration on PAPI reload
    }

    @Override
    public @Nullable String onRequest(OfflinePlayer player, @NotNull String params) {
        LotteryManager lotteryManager = plugin.getLotteryManager();
        ConfigManager configManager = plugin.getConfigManager();
        DataManager dataManager = plugin.getDataManager();

        // The managers may not exist yet during startup or reload; returning null makes
        // PlaceholderAPI treat the placeholder as unresolved.
        if (lotteryManager == null || configManager == null || dataManager == null) {
            return null;
        }

        // Access the ticketManager through reflection since it's not exposed
        TicketManager ticketManager = getTicketManager(lotteryManager);
        if (ticketManager == null) {
            return null;
        }

        // Keys are matched case-insensitively, and "jackpot" and "pot" give the same value.
        switch (params.toLowerCase()) {
            case "jackpot":
            case "pot":
                return formatCurrency(lotteryManager.getCurrentPot());

            case "tickets":
                // Requests with no player context, such as from the console, show zero tickets.
                if (player == null || player.getUniqueId() == null) {
                    return "0";
                }
                int tickets = ticketManager.getTickets(player.getUniqueId());
                return String.valueOf(tickets);

            case "nextdraw":
                return lotteryManager.getNextDrawTime();

            case "totaltickets":
                return String.valueOf(ticketManager.getTotalTickets());

            case "ticketprice":
                return formatCurrency(configManager.getTicketPrice());

            case "players":
                return String.valueOf(ticketManager.getDistinctPlayerCount());

            case "totaldraws":
                return String.valueOf(dataManager.getTotalDraws());

            default:
                return null;
        }
    }

    /**
     * Helper method to access the private ticketManager field from LotteryManager
     */
    private TicketManager getTicketManager(LotteryManager lotteryManager) {
        try {
            // Looks the field up by its exact name on every request, so renaming ticketManager in
            // LotteryManager makes every placeholder return null and log a warning.
            Field field = LotteryManager.class.getDeclaredField("ticketManager");
            field.setAccessible(true);
            return (TicketManager) field.get(lotteryManager);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to access TicketManager: " + e.getMessage());
            return null;
        }
    }

    /**
     * Formats currency as a simple number.
     * Always uses 2 decimal places for consistency.
     */
    private String formatCurrency(double amount) {
        // For example, 1234.5 gives "1234.50"; String.format uses the default locale, so the
        // decimal separator can be a comma.
        return String.format("%.2f", amount);
    }
}
