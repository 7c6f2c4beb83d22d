package net.dalrador.craft.enchantbooks.common.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Root command that dispatches its first argument to a registered subcommand. The root and each
 * subcommand carry their own permission (null for none) and op-only flag; a subcommand may also be
 * console-only. Subcommand names match ignoring case.
 */
public abstract class CommandHelper implements CommandExecutor, TabCompleter {

    private final String name;
    private final String description;
    private final String permission;
    private final boolean opOnly;
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    protected CommandHelper(String name, String description, String permission, boolean opOnly) {
        this.name = name;
        this.description = description;
        this.permission = permission;
        this.opOnly = opOnly;
    }

    /**
     * Registers a subcommand. A later one with the same name (ignoring case) replaces the earlier.
     */
    public void addSubCommand(SubCommand subCommand) {
        subCommands.put(subCommand.name.toLowerCase(Locale.ROOT), subCommand);
    }

    /**
     * Always returns true: every refusal and the help list are sent here, so the server never
     * adds the descriptor's usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!hasAccess(sender, permission, opOnly)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }
        SubCommand subCommand = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (subCommand == null) {
            sender.sendMessage("§cUnknown subcommand: " + args[0]);
            sendHelp(sender, label);
            return true;
        }
        if (!hasAccess(sender, subCommand.permission, subCommand.opOnly)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        if (subCommand.consoleOnly && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage("§cThis command is only available from the console.");
            return true;
        }
        // The subcommand receives only the arguments after its own name.
        subCommand.execute(sender, Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    /**
     * The first argument completes to the names of the subcommands the sender may run; later
     * arguments go to that subcommand, whose suggestions are narrowed to the typed prefix. Null
     * from the subcommand is passed on (the server then suggests player names).
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!hasAccess(sender, permission, opOnly)) {
            return Collections.emptyList();
        }
        if (args.length <= 1) {
            String prefix = args.length == 0 ? "" : args[0];
            List<String> names = new ArrayList<>();
            for (SubCommand subCommand : subCommands.values()) {
                if (mayRun(sender, subCommand) && startsWithIgnoreCase(subCommand.name, prefix)) {
                    names.add(subCommand.name);
                }
            }
            return names;
        }
        SubCommand subCommand = subCommands.get(args[0].toLowerCase(Locale.ROOT));
        if (subCommand == null || !mayRun(sender, subCommand)) {
            return Collections.emptyList();
        }
        List<String> suggestions = subCommand.onTabComplete(sender, Arrays.copyOfRange(args, 1, args.length));
        if (suggestions == null) {
            return null;
        }
        String prefix = args[args.length - 1];
        List<String> matching = new ArrayList<>();
        for (String suggestion : suggestions) {
            if (startsWithIgnoreCase(suggestion, prefix)) {
                matching.add(suggestion);
            }
        }
        return matching;
    }

    private void sendHelp(CommandSender sender, String label) {
        sender.sendMessage("§6" + name + " §7- " + description);
        for (SubCommand subCommand : subCommands.values()) {
            if (mayRun(sender, subCommand)) {
                sender.sendMessage("§e/" + label + " " + subCommand.name + " §7- " + subCommand.description);
            }
        }
    }

    private static boolean mayRun(CommandSender sender, SubCommand subCommand) {
        return hasAccess(sender, subCommand.permission, subCommand.opOnly)
                && (!subCommand.consoleOnly || sender instanceof ConsoleCommandSender);
    }

    private static boolean hasAccess(CommandSender sender, String permission, boolean opOnly) {
        if (opOnly && !sender.isOp()) {
            return false;
        }
        return permission == null || sender.hasPermission(permission);
    }

    private static boolean startsWithIgnoreCase(String text, String prefix) {
        return text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /**
     * One subcommand of a CommandHelper, picked by its name as the first argument.
     */
    public static abstract class SubCommand {

        private final String name;
        private final String description;
        private final String permission;
        private final boolean opOnly;
        private final boolean consoleOnly;

        public SubCommand(String name, String description, String permission, boolean opOnly) {
            this(name, description, permission, opOnly, false);
        }

        public SubCommand(String name, String description, String permission, boolean opOnly, boolean consoleOnly) {
            this.name = name;
            this.description = description;
            this.permission = permission;
            this.opOnly = opOnly;
            this.consoleOnly = consoleOnly;
        }

        /**
         * Runs the subcommand.
         *
         * @param args the arguments after the subcommand name
         */
        public abstract void execute(CommandSender sender, String[] args);

        /**
         * Suggestions for the last of the arguments after the subcommand name; null by default.
         */
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            return null;
        }
    }
}
