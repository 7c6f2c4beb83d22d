package net.dalrador.craft.lottery.commands;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.commands.CommandHelper;
import net.dalrador.craft.lottery.common.util.MessageManager;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;
import net.dalrador.craft.lottery.managers.LotteryManager;

import org.bukkit.command.CommandSender;

/**
 * Base class for lottery subcommands. Provides common functionality for lottery command handling.
 */
public abstract class LotterySubCommand extends CommandHelper.SubCommand {
    
    /**
     * Managers are fetched from the plugin on each call, so subcommands see whatever instances the
     * plugin holds at run time, null included.
     */
    protected final GLottery plugin;
    
    protected LotterySubCommand(String name, String description, String permission, boolean opOnly, GLottery plugin) {
        super(name, description, permission, opOnly);
        this.plugin = plugin;
    }
    
    protected LotterySubCommand(String name, String description, String permission, boolean opOnly, boolean consoleOnly, GLottery plugin) {
        super(name, description, permission, opOnly, consoleOnly);
        this.plugin = plugin;
    }
    
    /**
     * Get the lottery configuration manager.
     * @return The configuration manager instance
     */
    protected ConfigManager getConfig() {
        return plugin.getConfigManager();
    }
    
    /**
     * Get the lottery manager.
     * @return The lottery manager instance
     */
    protected LotteryManager getLottery() {
        return plugin.getLotteryManager();
    }
    
    /**
     * Get the data manager.
     * @return The data manager instance
     */
    protected DataManager getData() {
        return plugin.getDataManager();
    }
    
    /**
     * Parses a positive double amount from string.
     * @param arg The string to parse
     * @param sender The command sender to notify if parsing fails
     * @param errorMessageKey The error message key to send if parsing fails
     * @return The parsed double or null if parsing fails or the amount is not positive and finite
     */
    protected Double parseAmount(String arg, CommandSender sender, String errorMessageKey) {
        try {
            // parseDouble also accepts forms such as "1e3", which becomes 1000.0.
            double amount = Double.parseDouble(arg);
            // Zero, negative, not-a-number and infinite amounts get the same error key as
            // unparseable input, and all return null.
            if (!Double.isFinite(amount) || amount <= 0) {
                sendConfigMessage(sender, errorMessageKey);
                return null;
            }
            return amount;
        } catch (NumberFormatException e) {
            sendConfigMessage(sender, errorMessageKey);
            return null;
        }
    }
    
    /**
     * Parses an integer amount from string.
     * @param arg The string to parse
     * @param sender The command sender to notify if parsing fails
     * @param errorMessageKey The error message key to send if parsing fails
     * @return The parsed integer or null if parsing fails
     */
    protected Integer parseInteger(String arg, CommandSender sender, String errorMessageKey) {
        try {
            // There is no range check here. Values outside int, such as 3000000000, throw
            // NumberFormatException and get the error message. A leading "+" or "-" is accepted.
            return Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            sendConfigMessage(sender, errorMessageKey);
            return null;
        }
    }
    
    /**
     * Validates that the correct number of arguments are provided.
     * @param sender The command sender to notify of argument count error
     * @param args The command arguments
     * @param expectedCount The expected number of arguments
     * @param usageKey The usage message key to send if count is wrong
     * @return true if argument count is correct, false otherwise
     */
    protected boolean validateArgCount(CommandSender sender, String[] args, int expectedCount, String usageKey) {
        // The count must match exactly, so surplus arguments are rejected too.
        if (args.length != expectedCount) {
            sendConfigMessage(sender, usageKey);
            return false;
        }
        return true;
    }
    
    /**
     * Sends a configured message to the sender.
     * @param sender The command sender to receive the message
     * @param messageKey The configuration key for the message
     */
    protected void sendConfigMessage(CommandSender sender, String messageKey) {
        String message = getConfig().getMessage(messageKey);
        // A key missing from the messages config sends nothing.
        if (message != null) {
            // Use MessageManager to process placeholders, gradients and colors
            MessageManager.sendFormatted(plugin, sender, message);
        }
    }
    
    /**
     * Sends a configured message to the sender with placeholder replacement.
     * @param sender The command sender to receive the message
     * @param messageKey The configuration key for the message
     * @param placeholder The placeholder to replace (e.g., "{amount}")
     * @param value The value to replace the placeholder with
     */
    protected void sendConfigMessage(CommandSender sender, String messageKey, String placeholder, String value) {
        String message = getConfig().getMessage(messageKey);
        if (message != null) {
            // Support both with and without the dollar sign so messages using
            // either placeholder style are replaced correctly.
            String primary = placeholder;
            // This is the other form of the placeholder: "{amount}" pairs with "${amount}", and
            // "$x" pairs with "x".
            String alternate = placeholder.startsWith("$") ? placeholder.substring(1) : "$" + placeholder;

            // Whichever form starts with "$" is replaced first. Doing the bare form first would
            // leave a stray "$", so "${amount}" with 50 would become "$50" instead of "50".
            if (alternate.startsWith("$")) {
                message = message.replace(alternate, value).replace(primary, value);
            } else {
                message = message.replace(primary, value).replace(alternate, value);
            }
            MessageManager.sendFormatted(plugin, sender, message);
        }
    }
}
