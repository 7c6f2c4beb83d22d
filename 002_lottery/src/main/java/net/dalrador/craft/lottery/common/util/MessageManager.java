package net.dalrador.craft.lottery.common.util;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Utility class for sending various types of messages to players including regular messages,
 * formatted messages, titles, and broadcasts.
 */
public class MessageManager {

    /**
     * Broadcasts a message to all online players.
     *
     * @param message The message to broadcast
     */
    public static void broadcast(String message) {
        // This goes through the server-wide broadcast instead of a player loop like messageAll, so
        // the console receives it as well.
        Bukkit.broadcastMessage(message);
    }

    /**
     * Broadcasts a message to a specific collection of players.
     *
     * @param players The players to send the message to
     * @param message The message to broadcast
     */
    public static void broadcastTo(Collection<? extends Player> players, String message) {
        // Messages are sent on the calling thread in the collection's iteration order, and an
        // empty collection sends nothing.
        for (Player player : players) {
            player.sendMessage(message);
        }
    }

    /**
     * Broadcasts a message to a specific collection of players on their respective player threads (Folia compatible).
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param players The players to send the message to
     * @param message The message to broadcast
     */
    public static void broadcastTo(Plugin plugin, Collection<? extends Player> players, String message) {
        // There is one task per player, because under Folia each player may be owned by a
        // different region thread. Each lambda captures only its own player.
        for (Player player : players) {
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
        }
    }

    /**
     * Sends a message to a command sender (player or console).
     *
     * @param sender The command sender to send the message to
     * @param message The message to send
     */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(message);
    }

    /**
     * Sends a formatted message to a command sender, converting color codes.
     * The message format uses '&' as the color code indicator which gets converted
     * to Minecraft's section symbol.
     *
     * @param sender  The command sender to send the message to
     * @param message The message to format and send
     */
    public static void sendFormatted(CommandSender sender, String message) {
        // A null message is dropped silently here, whereas send passes whatever it gets straight
        // to the sender.
        if (message == null) {
            return;
        }
        // Every '&' becomes '§', not only those followed by a color character. "&aWin" becomes
        // "§aWin", and "Tom & Ann" becomes "Tom § Ann".
        sender.sendMessage(message.replace('&', '§'));
    }

    /**
     * Sends a formatted message to a player on their player thread (Folia compatible).
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param player The player to send the message to
     * @param message The message to format and send
     */
    public static void sendFormatted(Plugin plugin, Player player, String message) {
        if (message == null) {
            return;
        }
        // The message is formatted before scheduling, so the task only sends.
        String formattedMessage = message.replace('&', '§');
        FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(formattedMessage));
    }

    /**
     * Sends a formatted message to any command sender on its player thread (Folia compatible).
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param sender The command sender to send the message to
     * @param message The message to format and send
     */
    public static void sendFormatted(Plugin plugin, CommandSender sender, String message) {
        if (message == null) {
            return;
        }
        String formattedMessage = message.replace('&', '§');

        // Only players go through FoliaSupport. Any other sender, including the console, is
        // messaged at once on the calling thread.
        if (sender instanceof Player) {
            FoliaSupport.runOnPlayerThread(plugin, (Player) sender, () -> sender.sendMessage(formattedMessage));
        } else {
            // Non-player senders (console) can be handled directly
            sender.sendMessage(formattedMessage);
        }
    }

    /**
     * Broadcasts a formatted message to all players, converting color codes.
     * The message format uses '&' as the color code indicator which gets converted
     * to Minecraft's section symbol.
     *
     * @param message The message to format and broadcast
     */
    public static void broadcastFormatted(String message) {
        // The same null rule and '&' conversion as sendFormatted apply, once, before the
        // broadcast.
        if (message == null) {
            return;
        }
        broadcast(message.replace('&', '§'));
    }

    /**
     * Sends a message to all online players currently on the server.
     *
     * @param message The message to send
     */
    public static void messageAll(String message) {
        // Only players receive this; the console gets nothing, unlike with broadcast.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
    }

    /**
     * Sends a message to all online players on their respective player threads (Folia compatible).
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param message The message to send
     */
    public static void messageAll(Plugin plugin, String message) {
        // The online players are read on the calling thread, and only the send itself is handed to
        // each player's thread.
        for (Player player : Bukkit.getOnlinePlayers()) {
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
        }
    }

    /**
     * Sends a message to all online players who have a specific permission.
     *
     * @param permission The permission to check for
     * @param message The message to send
     */
    public static void messageWithPermission(String permission, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players lacking the permission are skipped, and the console is never included.
            if (player.hasPermission(permission)) {
                player.sendMessage(message);
            }
        }
    }

    /**
     * Sends a message to all online players who have a specific permission on their respective player threads (Folia compatible).
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param permission The permission to check for
     * @param message The message to send
     */
    public static void messageWithPermission(Plugin plugin, String permission, String message) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // The permission is checked on the calling thread, and only the send is scheduled for
            // the player.
            if (player.hasPermission(permission)) {
                FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendMessage(message));
            }
        }
    }

    /**
     * Sends a title and subtitle to a player with specific timing parameters.
     *
     * @param player The player to send the title to
     * @param title The title text
     * @param subtitle The subtitle text
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Timings are in ticks, 20 per second at normal speed. For example, 10, 70 and 20 show the
        // title for about five seconds in all.
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Sends a formatted title and subtitle to a player with specific timing parameters.
     * Color codes in both title and subtitle are converted from '&' format to Minecraft colors.
     *
     * @param player The player to send the title to
     * @param title The title text to format
     * @param subtitle The subtitle text to format (can be null)
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void sendTitleFormatted(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // A null title or subtitle becomes an empty string, so a subtitle can be shown alone by
        // passing null as the title. The unformatted sendTitle passes nulls on unchanged.
        String formattedTitle = title != null ? title.replace('&', '§') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '§') : "";
        player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut);
    }

    /**
     * Sends a formatted title and subtitle to a player on their player thread (Folia compatible) with specific timing parameters.
     * Color codes in both title and subtitle are converted from '&' format to Minecraft colors.
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param player The player to send the title to
     * @param title The title text to format
     * @param subtitle The subtitle text to format (can be null)
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void sendTitleFormatted(Plugin plugin, Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both strings are formatted up front, so the scheduled task holds only final values.
        String formattedTitle = title != null ? title.replace('&', '§') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '§') : "";
        FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut));
    }

    /**
     * Broadcasts a title and subtitle to all online players with specific timing parameters.
     *
     * @param title The title text to broadcast
     * @param subtitle The subtitle text to broadcast
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void broadcastTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // There is no color conversion and no null handling here; the texts reach each player
        // exactly as given.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Broadcasts a formatted title and subtitle to all online players with specific timing parameters.
     * Color codes in both title and subtitle are converted from '&' format to Minecraft colors.
     *
     * @param title The title text to format and broadcast
     * @param subtitle The subtitle text to format and broadcast (can be null)
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void broadcastTitleFormatted(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The strings are formatted once outside the loop, so every player gets the same text.
        String formattedTitle = title != null ? title.replace('&', '§') : "";
        String formattedSubtitle = subtitle != null ? subtitle.replace('&', '§') : "";
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendTitle(formattedTitle, formattedSubtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Broadcasts a title and subtitle to a specific collection of players with specific timing parameters.
     *
     * @param players The players to send the title to
     * @param title The title text to broadcast
     * @param subtitle The subtitle text to broadcast
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void broadcastTitleTo(Collection<? extends Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : players) {
            player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
        }
    }

    /**
     * Broadcasts a title and subtitle to a specific collection of players on their respective player threads (Folia compatible) with specific timing parameters.
     *
     * @param plugin The plugin instance for scheduling tasks
     * @param players The players to send the title to
     * @param title The title text to broadcast
     * @param subtitle The subtitle text to broadcast
     * @param fadeIn Fade in duration in ticks
     * @param stay Stay duration in ticks
     * @param fadeOut Fade out duration in ticks
     */
    public static void broadcastTitleTo(Plugin plugin, Collection<? extends Player> players, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        for (Player player : players) {
            // Each player's title is scheduled separately, with the same timings for all.
            FoliaSupport.runOnPlayerThread(plugin, player, () -> player.sendTitle(title, subtitle, fadeIn, stay, fadeOut));
        }
    }
}
