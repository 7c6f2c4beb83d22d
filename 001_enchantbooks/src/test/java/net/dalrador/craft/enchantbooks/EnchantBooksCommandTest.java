/*
 * Covers enabling the plugin and the /enchantbooks command through StandinServer: the default
 * config and enchantment files, config handling across restarts, subcommand output, errors,
 * reload, tab completion and the permission checks. console and as clear the sender's messages
 * before dispatching and copy them afterwards, so each result holds only that command's output.
 * Restarts use disablePlugin followed by enablePlugin on the same plugin instance.
 */
package net.dalrador.craft.enchantbooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.dalrador.craft.enchantbooks.common.util.ConfigManager;
import net.dalrador.craft.enchantbooks.common.util.DataManager;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/**
 * Enabling EnchantBooks and running /enchantbooks through the stand-in server.
 */
class EnchantBooksCommandTest extends ServerTestBase {

    /**
     * The copy keeps the returned list fixed when the sender's messages are cleared by the next
     * call.
     */
    private List<String> console(String line) {
        server.getConsoleSender().messages().clear();
        server.dispatchCommand(server.getConsoleSender(), line);
        return new ArrayList<>(server.getConsoleSender().messages());
    }

    private List<String> as(StandinPlayer player, String line) {
        player.messages().clear();
        server.dispatchCommand(player, line);
        return new ArrayList<>(player.messages());
    }

    @Test
    void enableCreatesConfigAndLoadsBundledEnchantments() throws Exception {
        File folder = new File(root, "plugins/EnchantBooks");
        // Enabling writes the default config with a max level of 5 and copies six enchantment
        // files.
        assertTrue(Files.readString(folder.toPath().resolve("config.yml")).contains("max-enchantment-level: 5"));
        assertEquals(6, new File(folder, "enchantments").list().length);

        // The load is logged during onEnable; enable again with a handler attached to see it.
        List<String> log = new ArrayList<>();
        plugin.getLogger().addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // Disabling and enabling again reruns onEnable with the handler attached, so its load
        // message can be captured.
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        assertTrue(log.contains("Loaded 6 XML enchantments"), log.toString());
        assertTrue(plugin.isEnabled());
    }

    @Test
    void restartKeepsABrokenConfigAndCompletesAndKeepsAGoodOne() throws Exception {
        Path config = root.toPath().resolve("plugins/EnchantBooks/config.yml");
        server.disablePlugin(plugin);
        // The unclosed bracket makes the YAML unparsable; the file must stay byte for byte as
        // written, with the default max level of 5 used instead.
        Files.writeString(config, "settings: [max-enchantment-level: 7\n");
        assertFalse(ConfigManager.isYamlParsable(config.toFile()));
        server.enablePlugin(plugin);
        assertEquals("settings: [max-enchantment-level: 7\n", Files.readString(config));
        assertEquals(5, plugin.getEnchantBooksConfig().getMaxEnchantmentLevel());

        server.disablePlugin(plugin);
        // Valid YAML that lacks the anvil settings gets the missing defaults written (base-cost:
        // 10), while its own value of 7 is kept.
        Files.writeString(config, "settings:\n  max-enchantment-level: 7\n");
        server.enablePlugin(plugin);
        assertTrue(Files.readString(config).contains("base-cost: 10"), "a missing default is written");
        // A value set through ConfigManager must survive a restart, as must the 7 written earlier.
        plugin.getConfigManager().set("anvil.base-cost", 12);
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        assertEquals(7, plugin.getEnchantBooksConfig().getMaxEnchantmentLevel());
        assertEquals(12, plugin.getEnchantBooksConfig().getAnvilBaseCost());
    }

    @Test
    void aDataFileTheJarDoesNotBundleStartsEmpty() {
        assertTrue(new DataManager(plugin, "players.yml", 0).getConfig().getKeys(false).isEmpty());
    }

    @Test
    void bareCommandListsSubcommands() {
        List<String> out = console("enchantbooks");
        assertEquals("§6enchantbooks §7- Manage enchantment books", out.get(0));
        assertEquals("§e/enchantbooks givebook §7- Give an enchantment book to a player", out.get(1));
        // A header plus three subcommand lines gives four lines.
        assertEquals(4, out.size());
        assertEquals("§cUnknown subcommand: nope", console("enchantbooks nope").get(0));
    }

    @Test
    void listShowsEveryEnchantment() {
        // The upper-case subcommand still lists, so subcommand names match regardless of letter
        // case.
        List<String> out = console("enchantbooks LIST");
        assertEquals("§6=== Available Enchantments ===", out.get(0));
        assertTrue(out.contains("§abloodlust §7- §bBloodlust"), out.toString());
        for (String key : plugin.getEnchantmentManager().getAllEnchantmentKeys()) {
            assertTrue(out.stream().anyMatch(line -> line.startsWith("§a" + key + " §7- ")), key);
        }
    }

    @Test
    void givebookGivesBookAndAnswersErrors() {
        StandinPlayer alice = server.join("Alice");
        assertEquals(List.of("§cUsage: /enchantbooks givebook <player> <enchantment> [level]"),
                console("enchantbooks givebook Alice"));
        // A level above the configured maximum of 5 and a non-number get the same message.
        assertEquals(List.of("§cThe level must be a number from 1 to 5."), console("enchantbooks givebook Alice bloodlust 6"));
        assertEquals(List.of("§cThe level must be a number from 1 to 5."), console("enchantbooks givebook Alice bloodlust x"));
        assertEquals(List.of("§cPlayer Bob is not online."), console("enchantbooks givebook Bob bloodlust"));
        assertEquals("§cUnknown enchantment: sharpness", console("enchantbooks givebook Alice sharpness").get(0));
        assertEquals(List.of("§cYou do not have permission to use this command."), as(alice, "enchantbooks givebook Alice bloodlust"));

        // Alice's messages are cleared so only the message from this give is compared.
        alice.messages().clear();
        assertEquals(List.of("§aGave §bBloodlust II§a to Alice."), console("enchantbooks givebook Alice bloodlust 2"));
        assertEquals(List.of("§aYou received §bBloodlust II§a."), alice.messages());
        ItemStack book = alice.getInventory().getItem(0);
        assertEquals(Material.ENCHANTED_BOOK, book.getType());
        assertEquals("§bBloodlust II", book.getItemMeta().getDisplayName());
    }

    @Test
    void reloadAppliesChangedConfig() throws Exception {
        server.join("Alice");
        Path config = root.toPath().resolve("plugins/EnchantBooks/config.yml");
        // The edited config takes effect after reload: level 7 becomes allowed and shows as VII,
        // while the enchantment count stays at 6.
        Files.writeString(config, Files.readString(config).replace("max-enchantment-level: 5", "max-enchantment-level: 7"));
        assertEquals(List.of("§aConfiguration and enchantments reloaded successfully!"), console("enchantbooks reload"));
        assertEquals(List.of("§aGave §bBloodlust VII§a to Alice."), console("enchantbooks givebook Alice bloodlust 7"));
        assertEquals(6, plugin.getEnchantmentManager().getAllEnchantmentKeys().size());
    }

    @Test
    void tabCompletesByPrefixForThoseAllowed() {
        StandinPlayer alice = server.join("Alice");
        // The console sees all three subcommands; "L" matches list regardless of case, "al"
        // completes to Alice, "blo" to bloodlust, and a player without the permission gets
        // nothing.
        assertEquals(List.of("givebook", "list", "reload"), server.tabComplete(server.getConsoleSender(), "enchantbooks "));
        assertEquals(List.of("list"), server.tabComplete(server.getConsoleSender(), "enchantbooks L"));
        assertEquals(List.of("Alice"), server.tabComplete(server.getConsoleSender(), "enchantbooks givebook al"));
        assertEquals(List.of("bloodlust"), server.tabComplete(server.getConsoleSender(), "enchantbooks givebook Alice blo"));
        assertEquals(List.of(), server.tabComplete(alice, "enchantbooks "));
    }

    @Test
    void opOnlyAndPermissionAreBothRequired() {
        // EnchantBooks' subcommands need both enchantbooks.admin and op.
        StandinPlayer alice = server.join("Alice");
        // Permission alone is refused, op alone is refused, and only both together let list run.
        alice.setPermission("enchantbooks.admin", true);
        assertEquals(List.of("§cYou do not have permission to use this command."), as(alice, "enchantbooks list"));
        alice.setPermission("enchantbooks.admin", false);
        alice.setOp(true);
        assertEquals(List.of("§cYou do not have permission to use this command."), as(alice, "enchantbooks list"));
        alice.setPermission("enchantbooks.admin", true);
        assertEquals("§6=== Available Enchantments ===", as(alice, "enchantbooks list").get(0));
    }
}
