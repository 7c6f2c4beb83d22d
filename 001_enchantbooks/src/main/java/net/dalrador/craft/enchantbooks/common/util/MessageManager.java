package net.dalrador.craft.enchantbooks.common.util;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Utility class for centralized message and title management
 * across the plugin, commands, and other components
 */
public class MessageManager {
    
    // ==================== BROADCAST MESSAGES ====================
    
    /**
     * Broadcasts a message to all online players
     */
    public static void broadcast(String message) {
        Bukkit.broadcastMessage(message);
    }
    
    /**
     * Sends a message to each of the given players
     */
    public static void broadcastTo(Collection<? extends Player> players, String message) {
        // Sends on the calling thread; the Plugin overload below schedules per player instead.
        for (Player player : players) {
            player.sendMessage(message);
        }
    }

    /**
     * Broadcast with explicit Plugin context to ensure folia/bukkit schedule-safe behavior.
     */
    public static void broadcastTo(Plugin plugin, Collection<? extends Player> players, String message) {
        // Each player's send is scheduled separately through FoliaSupport. On Folia it may run
        // after this returns, in no fixed order across players.
        for (Player player : players) {
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
        }
    }
    
    // ==================== PLAYER MESSAGES ====================
    
    /**
     * Sends a message to a command sender (player or console)
     */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(message);
    }
    
    /**
     * Sends a message with '&' color codes translated to a command sender
     */
    public static void sendFormatted(CommandSender sender, String message) {
        // Null messages are dropped silently; send and broadcast have no such check.
        if (message == null) {
            return;
        }
        // Every '&' becomes the section sign, including literal ones. For example, "&aReady"
        // becomes "§aReady" and "A & B" becomes "A § B".
        String formattedMessage = message.replace('&', '\u00a7');
        sender.sendMessage(formattedMessage);
    }
    
    public static void sendFormatted(Plugin plugin, Player player, String message) {
        if (message == null) {
            return;
        }
        String formattedMessage = message.replace('&', '\u00a7');
        FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(formattedMessage));
    }

    public static void sendFormatted(Plugin plugin, CommandSender sender, String message) {
        if (message == null) {
            return;
        }
        String formattedMessage = message.replace('&', '\u00a7');
        // Only players are scheduled; the console and other senders receive the message inline on
        // the calling thread.
        if (sender instanceof Player) {
            FoliaSupport.runOnPlayerThread(plugin, (Player) sender, () -> sender.sendMessage(formattedMessage));
        } else {
            sender.sendMessage(formattedMessage);
        }
    }
    
    /**
     * Broadcasts a formatted message to all online players
     */
    public static void broadcastFormatted(String message) {
        if (message == null) {
            return;
        }
        String formattedMessage = message.replace('&', '\u00a7');
        broadcast(formattedMessage);
    }
    
    /**
     * Sends a message to all online players
     */
    public static void messageAll(String message) {
        // Unlike the Plugin overload below, this sends to each player on the calling thread.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Sends a message to all online players schedule-safe using a provided plugin context.
     */
    public static void messageAll(Plugin plugin, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
        }
    }
    
    // ==================== PERMISSION-BASED MESSAGES ====================
    
    /**
     * Sends a message to players with a specific permission
     */
    public static void messageWithPermission(String permission, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(permission)) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Sends a message to players with a permission using a provided plugin context for safe scheduling.
     */
    public static void messageWithPermission(Plugin plugin, String permission, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The permission check runs on the calling thread; only the send is scheduled.
            if (player.hasPermission(permission)) {
                FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
            }
        }
    }
    
    // ==================== TITLE MESSAGES ====================
    
    /**
     * Sends a title to a player
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Sends a title with '&' color codes translated to a player
     */
    public static void sendTitleFormatted(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // A null title or subtitle is sent as an empty string.
        String formattedTitle = title != null ? title.replace('&', '\u00a7') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '\u00a7') : "";
        player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut);
    }

    public static void sendTitleFormatted(Plugin plugin, Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String formattedTitle = title != null ? title.replace('&', '\u00a7') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '\u00a7') : "";
        FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut));
    }
    
    /**
     * Broadcasts a title to all online players
     */
    public static void broadcastTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Title and subtitle are passed as given, so nulls are not replaced as in the formatted
        // variants.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    public static void broadcastTitleFormatted(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String formattedTitle = title != null ? title.replace('&', '\u00a7') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '\u00a7') : "";
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut);
        }
    }
    
    /**
     * Broadcasts a title to the given players
     */
    public static void broadcastTitleTo(Collection<? extends Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : players) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Broadcasts title with plugin context when available
     */
    public static void broadcastTitleTo(Plugin plugin, Collection<? extends Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : players) {
            // Title and subtitle are sent unformatted, and nulls are passed through.
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendTitle(title, subtitle, fadeIn, stay, fadeOut));
        }
    }
}
