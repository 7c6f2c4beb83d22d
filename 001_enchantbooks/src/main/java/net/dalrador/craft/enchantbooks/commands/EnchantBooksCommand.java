/*
 * Handles the /enchantbooks command through three subcommands, givebook, list and reload, each
 * built with the permission "enchantbooks.admin". The subcommands are non-static inner classes, so
 * they read the outer plugin, config, enchantment manager and recipe manager directly. givebook
 * validates its arguments in a fixed order before building a book through the recipe manager. list
 * prints the registered enchantments sorted by key, and reload refreshes config, enchantments and
 * recipes in sequence.
 */
package net.dalrador.craft.enchantbooks.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.dalrador.craft.enchantbooks.EnchantBooks;
import net.dalrador.craft.enchantbooks.common.commands.CommandHelper;
import net.dalrador.craft.enchantbooks.common.util.MessageManager;
import net.dalrador.craft.enchantbooks.managers.EnchantBooksConfig;
import net.dalrador.craft.enchantbooks.managers.EnchantmentManager;
import net.dalrador.craft.enchantbooks.managers.RecipeManager;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class EnchantBooksCommand extends CommandHelper {

    private final EnchantBooks plugin;
    private final EnchantBooksConfig config;
    private final EnchantmentManager enchantmentManager;
    private final RecipeManager recipeManager;

    public EnchantBooksCommand(EnchantBooks plugin, EnchantBooksConfig config,
                              EnchantmentManager enchantmentManager, RecipeManager recipeManager) {
        super("enchantbooks", "Manage enchantment books", "enchantbooks.admin", true);
        this.plugin = plugin;
        this.config = config;
        this.enchantmentManager = enchantmentManager;
        this.recipeManager = recipeManager;

        // Each subcommand is registered here with the helper. Because they are inner classes, each
        // one works with the references stored just above.
        addSubCommand(new GiveBookSubCommand());
        addSubCommand(new ListSubCommand());
        addSubCommand(new ReloadSubCommand());
    }

    // givebook subcommand
    private class GiveBookSubCommand extends SubCommand {
        public GiveBookSubCommand() {
            super("givebook", "Give an enchantment book to a player", "enchantbooks.admin", true);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            // The maximum level is read on every call, so a config reload takes effect without
            // rebuilding the command.
            int maxLevel = config.getMaxEnchantmentLevel();

            // Player and enchantment are required, and the level defaults to 1, so two arguments
            // give a level-1 book.
            if (args.length < 2) {
                MessageManager.sendFormatted(sender, "&cUsage: /enchantbooks givebook <player> <enchantment> [level]");
                return;
            }

            String playerName = args[0];
            String enchantmentName = args[1];
            int level = 1;

            if (args.length >= 3) {
                try {
                    level = Integer.parseInt(args[2]);
                    // Levels run from 1 to maxLevel inclusive. With a maximum of 5, "0", "6" and
                    // non-numeric input such as "abc" all get the same invalid-level message.
                    if (level < 1 || level > maxLevel) {
                        MessageManager.send(sender, config.getMessage("invalid-level", maxLevel));
                        return;
                    }
                } catch (NumberFormatException e) {
                    MessageManager.send(sender, config.getMessage("invalid-level", maxLevel));
                    return;
                }
            }

            // Bukkit.getPlayer resolves only online players and returns null when none matches.
            Player targetPlayer = Bukkit.getPlayer(playerName);
            if (targetPlayer == null) {
                MessageManager.send(sender, config.getMessage("player-not-found", playerName));
                return;
            }

            // The name is checked against registered enchantments before any book is built, so an
            // unknown name gets a usage hint instead of an item.
            if (!enchantmentManager.hasEnchantment(enchantmentName)) {
                MessageManager.send(sender, config.getMessage("unknown-enchantment", enchantmentName));
                MessageManager.sendFormatted(sender, "&7Use /enchantbooks list to see available enchantments.");
                return;
            }

            // Built by the recipe manager, so a given book and a crafted one are the same item.
            ItemStack book = recipeManager.createBook(enchantmentName, level);
            String displayName = enchantmentManager.getEnchantmentDisplayName(enchantmentName, level);

            targetPlayer.getInventory().addItem(book);
            // The sender's message uses the name of the player Bukkit resolved, which may differ
            // from the name that was typed.
            MessageManager.send(sender, config.getMessage("book-given", displayName, targetPlayer.getName()));
            MessageManager.send(targetPlayer, config.getMessage("book-received", displayName));
        }

        @Override
        @Nullable
        public List<String> onTabComplete(CommandSender sender, String[] args) {
            // The suggestions depend on how many arguments have been typed so far: player names
            // for the first, enchantment keys for the second and levels for the third.
            if (args.length == 1) {
                List<String> players = new ArrayList<>();
                for (Player player : Bukkit.getOnlinePlayers()) {
                    players.add(player.getName());
                }
                return players;
            }
            if (args.length == 2) {
                return new ArrayList<>(enchantmentManager.getAllEnchantmentKeys());
            }
            if (args.length == 3) {
                // These level suggestions are a fixed list and are not derived from the configured
                // maximum level.
                return List.of("1", "2", "3");
            }
            return null;
        }
    }

    // list subcommand
    private class ListSubCommand extends SubCommand {
        public ListSubCommand() {
            super("list", "List all available enchantments", "enchantbooks.admin", true);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            MessageManager.sendFormatted(sender, "&6=== Available Enchantments ===");
            // Sorting a copy gives alphabetical output and leaves the manager's own collection
            // untouched.
            ArrayList<String> keys = new ArrayList<>(enchantmentManager.getAllEnchantmentKeys());
            Collections.sort(keys);

            for (String key : keys) {
                // Each entry's display name is shown at level 1.
                String displayName = enchantmentManager.getEnchantmentDisplayName(key, 1);
                String description = enchantmentManager.getEnchantmentDescription(key);

                MessageManager.sendFormatted(sender, "&a" + key + " &7- " + displayName);
                // The description line is printed only when the description is neither null nor
                // empty.
                if (description != null && !description.isEmpty()) {
                    MessageManager.sendFormatted(sender, "&7  " + description);
                }
                // An empty message separates one entry from the next.
                MessageManager.send(sender, "");
            }

            MessageManager.sendFormatted(sender, "&7Use /enchantbooks givebook <player> <enchantment> [level] to give books.");
        }
    }

    // reload subcommand
    private class ReloadSubCommand extends SubCommand {
        public ReloadSubCommand() {
            super("reload", "Reload the plugin configuration", "enchantbooks.admin", true);
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            try {
                // The steps run in order: config, then XML enchantments, then recipes, so recipes
                // are rebuilt after the enchantments. An exception stops the later steps while
                // earlier ones stay applied, and the sender then sees the exception's message,
                // which may print as "null".
                config.reload();
                plugin.reloadXmlEnchantments();
                recipeManager.reloadRecipes();
                MessageManager.sendFormatted(sender, "&aConfiguration and enchantments reloaded successfully!");
            } catch (Exception e) {
                MessageManager.sendFormatted(sender, "&cReload failed: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }
}
