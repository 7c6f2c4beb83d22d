// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
