/*
 * Drives GLottery's /lottery subcommands through the test server the way a player or the console
 * would, then checks the replies, balances, the pot, the saved data and the published signals.
 * Before each start, a test either writes plugins/GLottery/config.yml itself or lets the
 * overridden start write the bundled default. Each reply is captured by clearing the sender's
 * message list, dispatching the command, and joining what arrived with the colour codes stripped.
 * Several tests restart, reload, or disable and re-enable the plugin, to check that tickets and
 * settings carry across.
 */
package net.dalrador.craft.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.dalrador.craft.lottery.common.signal.SignalBus;
import net.dalrador.craft.lottery.common.signal.SignalListener;
import net.dalrador.craft.lottery.signals.TicketPurchasedSignal;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/** GLottery's start and its /lottery commands, run as a server runs them. */
class LotteryCommandsTest extends ServerTestBase {

    private File configFile() {
        return new File(root, "plugins/GLottery/config.yml");
    }

    /** The bundled config.yml with the version check off (no run leaves localhost), then the edits given as pairs. */
    private void writeConfig(String... edits) {
        // Each edit is a plain text replacement of every occurrence, applied in order to the whole
        // file. A search string that is absent from the bundled text changes nothing, and the
        // edits must come in key/replacement pairs.
        try {
            String text = new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8)
                    .replace("version-check:\n  enabled: true", "version-check:\n  enabled: false");
            for (int i = 0; i < edits.length; i += 2) {
                text = text.replace(edits[i], edits[i + 1]);
            }
            // The plugin folder does not exist until something creates it, so it is made here
            // before writing.
            configFile().getParentFile().mkdirs();
            Files.writeString(configFile().toPath(), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** As the base does it, from the bundled config.yml with the version check off unless a test wrote its own. */
    @Override
    protected GLottery start(boolean vault) {
        // A config a test wrote itself is left as it is; only a missing file gets the default.
        if (!configFile().exists()) {
            writeConfig();
        }
        return super.start(vault);
    }

    private static String said(List<String> messages) {
        // Removes each section sign together with the character after it, so "§aCurrent pot"
        // becomes "Current pot" and the assertions can match plain text.
        return String.join("\n", messages).replaceAll("§.", "");
    }

    private String run(StandinPlayer player, String line) {
        // Clearing first means only this command's replies are returned.
        player.messages().clear();
        server.dispatchCommand(player, line);
        return said(player.messages());
    }

    private String console(String line) {
        server.getConsoleSender().messages().clear();
        server.dispatchCommand(server.getConsoleSender(), line);
        return said(server.getConsoleSender().messages());
    }

    private static int count(StandinPlayer player, Material material) {
        // Empty slots are null; the amounts of every matching stack are summed across the
        // inventory.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull)
                .filter(i -> i.getType() == material).mapToInt(ItemStack::getAmount).sum();
    }

    private StandinPlayer richPlayer(String name, double balance) {
        StandinPlayer player = server.join(name);
        server.economy().setBalance(player, balance);
        return player;
    }

    @Test
    void oldConfigIsUpgradedOnceAndKeepsItsValues() throws IOException {
        configFile().getParentFile().mkdirs();
        // An old-style config with no messaging section; start is expected to add the new defaults
        // while keeping the price of 50.0.
        Files.writeString(configFile().toPath(), "currency:\n  type: VAULT\nticket:\n  price: 50.0\nversion-check:\n  enabled: false\n");
        start();
        assertTrue(plugin.isEnabled());
        assertTrue(log.contains("Config upgraded successfully! Discord notifications are now available."), log.toString());
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(configFile());
        assertEquals("", saved.get("messaging.backends.discord.webhooks.default"));
        assertEquals(true, saved.get("messaging.notifications.pot-milestones"));
        assertEquals(50.0, saved.get("ticket.price"));

        // After the restart, the file already has the new keys, and the log is expected to hold no
        // upgrade message.
        restart();
        assertTrue(plugin.isEnabled());
        assertFalse(log.stream().anyMatch(m -> m.startsWith("Config upgraded")), log.toString());
        assertEquals(50.0, plugin.getConfigManager().getTicketPrice());
    }

    @Test
    void bareLotteryShowsPotAndNextDraw() {
        start();
        String out = run(server.join("alice"), "lottery");
        assertTrue(out.contains("Current pot: $0") && out.contains("Next lottery draw: "), out);
    }

    @Test
    void buyWithVaultMoneyTakesThePrice() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        // The bundled price is 100 per ticket, as the admin status test shows, so 3 tickets take
        // 1000 down to 700 and all 300 goes into the pot.
        assertTrue(run(alice, "/lottery buy 3").contains("You bought 3 ticket(s). You now hold 3."));
        assertEquals(700.0, server.economy().getBalance(alice), 0.001);
        assertEquals(300.0, plugin.getLotteryManager().getCurrentPot(), 0.001);
    }

    @Test
    void buyWithItemCurrencyTakesItemsFromTheInventory() {
        // Switches to item currency at 2 per ticket. The assertions show the item is DIAMOND: 10
        // minus 3 × 2 leaves 4, and a second buy of 3 needs 6.
        writeConfig("type: VAULT", "type: ITEM", "price: 100.0", "price: 2.0");
        start(false);
        StandinPlayer alice = server.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 10));
        assertTrue(run(alice, "lottery buy 3").contains("You now hold 3."));
        assertEquals(4, count(alice, Material.DIAMOND));
        assertTrue(run(alice, "lottery buy 3").contains("cannot afford"));
        assertEquals(4, count(alice, Material.DIAMOND));
        // A direct withdraw of more than the player holds must fail without taking a partial
        // amount, leaving the 4 diamonds.
        assertFalse(plugin.getLotteryManager().getEconomy().withdraw(alice, 6));
        assertEquals(4, count(alice, Material.DIAMOND));
    }

    @Test
    void buyRefusesBadRequests() {
        start();
        // Only a player can buy; the console is refused before any argument is read.
        assertTrue(console("lottery buy 1").contains("only be used by players"));
        StandinPlayer bob = richPlayer("bob", 150);
        assertTrue(run(bob, "lottery buy").contains("Usage: /lottery buy <amount>"));
        assertTrue(run(bob, "lottery buy many").contains("not a valid number"));
        assertTrue(run(bob, "lottery buy 0").contains("at least 1"));
        // 2 tickets at 100 cost 200, more than bob's 150. None of the refusals above may touch his
        // balance or the pot.
        assertTrue(run(bob, "lottery buy 2").contains("cannot afford"));
        assertEquals(150.0, server.economy().getBalance(bob), 0.001);
        assertEquals(0.0, plugin.getLotteryManager().getCurrentPot(), 0.001);
    }

    @Test
    void leaderboardListsHoldersMostTicketsFirst() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        assertTrue(run(alice, "lottery leaderboard").contains("Nobody holds a ticket yet."));
        run(alice, "lottery buy 2");
        run(richPlayer("bob", 1000), "lottery buy 5");
        // Holders are sorted by ticket count, highest first, so bob with 5 comes before alice with
        // 2.
        assertTrue(run(alice, "lottery leaderboard").endsWith("ticket holders ---\nbob: 5 ticket(s)\nalice: 2 ticket(s)"));
    }

    @Test
    void statusIsShortForPlayersAndFullForAdmins() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        run(alice, "lottery buy 1");
        String shortView = run(alice, "lottery status");
        // The pot holds 100 from one ticket, and with the 80% winner share the jackpot shown is
        // 80.00. The player view leaves out the admin fields such as Currency.
        assertTrue(shortView.contains("Jackpot: 80.00") && shortView.contains("Next draw: "), shortView);
        assertFalse(shortView.contains("Currency"), shortView);
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);
        String full = run(admin, "lottery status");
        assertTrue(full.contains("Currency: VAULT") && full.contains("Ticket price: 100.0") && full.contains("Current pot: 100.00")
                && full.contains("Winner share: 80%") && full.contains("Draws held: 0") && full.contains("Minimum players: 2"), full);
    }

    @Test
    void donateAddsToThePotAndAnnouncesUnlessPrivate() {
        start();
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);
        StandinPlayer alice = server.join("alice");
        // The permission check comes before argument checks. The negative and NaN amounts must
        // also leave the pot at 0.
        assertTrue(run(alice, "lottery donate 10").contains("do not have permission"));
        assertTrue(run(admin, "lottery donate").contains("Usage: /lottery donate"));
        assertTrue(run(admin, "lottery donate -5").contains("must be a positive number"));
        assertTrue(run(admin, "lottery donate NaN").contains("must be a positive number"));
        assertEquals(0.0, plugin.getLotteryManager().getCurrentPot(), 0.001);

        alice.messages().clear();
        // A public donation is broadcast, so alice sees it too. The later "private" donation of 25
        // adds to the pot silently, giving 50 + 25 = 75.
        assertTrue(run(admin, "lottery donate 50").contains("50.0 has been added to the lottery pot!"));
        assertTrue(said(alice.messages()).contains("50.0 has been added"));
        alice.messages().clear();
        run(admin, "lottery donate 25 private");
        assertTrue(alice.messages().isEmpty(), alice.messages().toString());
        assertEquals(75.0, plugin.getLotteryManager().getCurrentPot(), 0.001);
    }

    @Test
    void techSupportAnswersTheConsoleOnly() {
        start();
        String out = console("lottery tech-support");
        assertTrue(out.contains("=== G-LOTTERY TECH SUPPORT INFORMATION ===") && out.contains("Economy/Vault Provider: Detected")
                && out.contains("Currency Type: VAULT") && out.contains("=== END TECH SUPPORT INFORMATION ==="), out);
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);
        // assertEquals rather than contains means a player gets exactly this one-line refusal.
        assertEquals("This command is only available from the console.", run(admin, "lottery tech-support"));
    }

    @Test
    void claimDeliversPendingItemsWhenThereIsRoom() {
        writeConfig("type: VAULT", "type: ITEM");
        start(false);
        StandinPlayer alice = server.join("alice");
        assertTrue(run(alice, "lottery claim").contains("no prize waiting"));

        // Path of a pending prize, keyed by the player's UUID. Setting it directly in the data
        // config stands for a prize waiting to be claimed.
        String pending = "pending_notifications." + alice.getUniqueId() + ".amount";
        // Every storage slot holds a full stack of dirt, so no diamond fits anywhere.
        for (int slot = 0; slot < alice.getInventory().getStorageContents().length; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(Material.DIRT, 64));
        }
        plugin.getDataManager().getData().getConfig().set(pending, 5.0);
        // With no room, the claim only explains how much space it needs and leaves the pending
        // amount in place, as checked next.
        assertEquals("You need room for 5 more DIAMOND to take your 5 DIAMOND. Free some space and use /lottery claim.",
                run(alice, "lottery claim"));
        assertEquals(5.0, plugin.getDataManager().getData().getConfig().get(pending));

        // Emptying one slot frees room for 64, so all 5 diamonds fit and the pending entry is
        // removed.
        alice.getInventory().setItem(0, null);
        assertEquals("You claimed 5 DIAMOND.", run(alice, "lottery claim"));
        assertEquals(5, count(alice, Material.DIAMOND));
        assertNull(plugin.getDataManager().getData().getConfig().get(pending));
    }

    @Test
    void reloadReadsTheEditedFileEverywhereAndRefusesAMalformedOne() throws IOException {
        start();
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);
        // Editing through YamlConfiguration keeps the file valid YAML while changing the price and
        // switching off winner notices.
        YamlConfiguration edited = YamlConfiguration.loadConfiguration(configFile());
        edited.set("ticket.price", 25.0);
        edited.set("messaging.notifications.winners", false);
        edited.save(configFile());
        assertTrue(run(admin, "lottery reload").contains("reloaded successfully"));
        assertEquals(25.0, plugin.getConfigManager().getTicketPrice());
        assertFalse(plugin.getLotteryConfigLoader().isDiscordWinnersEnabled());

        // An unclosed flow sequence makes the file unparseable. The reload must report the failure
        // and keep the last good price of 25.0.
        Files.writeString(configFile().toPath(), "ticket:\n  price: [10\n");
        assertTrue(run(admin, "lottery reload").contains("Failed to reload configuration: Malformed config.yml"));
        assertEquals(25.0, plugin.getConfigManager().getTicketPrice());
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayRun() {
        start();
        StandinPlayer alice = server.join("alice");
        // A player without op is offered exactly these four subcommands, in this order. Op adds
        // raffle, donate and reload, and the console is offered tech-support.
        assertEquals(List.of("buy", "leaderboard", "status", "claim"), server.tabComplete(alice, "lottery "));
        assertEquals(List.of("buy"), server.tabComplete(alice, "lottery b"));
        alice.setOp(true);
        assertTrue(server.tabComplete(alice, "lottery ").containsAll(List.of("raffle", "donate", "reload")));
        assertTrue(server.tabComplete(server.getConsoleSender(), "lottery t").contains("tech-support"));
    }

    @Test
    void buyingPublishesTicketPurchasedSignal() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        List<TicketPurchasedSignal> seen = new ArrayList<>();
        SignalListener listener = s -> {
            if (s instanceof TicketPurchasedSignal) {
                seen.add((TicketPurchasedSignal) s);
            }
        };
        // The bus is static, so the listener is removed in finally; otherwise it would keep
        // collecting signals in later tests even if the command threw.
        SignalBus.subscribe(listener);
        try {
            run(alice, "lottery buy 2");
        } finally {
            SignalBus.unsubscribe(listener);
        }
        assertEquals(1, seen.size());
        assertEquals(alice.getUniqueId(), seen.get(0).getActor());
        assertEquals(2, seen.get(0).getAmount());
        // 2 tickets at 100 make a new pot of 200, reported as a long.
        assertEquals(200L, seen.get(0).getNewPotBalance());
    }

    @Test
    void ticketsBoughtUnderANameAreKeptAfterARestart() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        run(alice, "lottery buy 4");
        // Alice quits before the restart. On rejoin her 4 tickets are still listed under her name,
        // and one more makes 5.
        server.quit(alice);
        restart();
        alice = richPlayer("alice", 1000);
        assertTrue(run(alice, "lottery leaderboard").contains("alice: 4 ticket(s)"));
        assertTrue(run(alice, "lottery buy 1").contains("You now hold 5."));
    }

    @Test
    void ticketsBoughtAfterAReloadWhileOnlineAddUpWithTheOldOnesOnRelog() {
        start();
        StandinPlayer alice = richPlayer("alice", 1000);
        run(alice, "lottery buy 4");
        // The plugin is disabled and re-enabled while alice stays online, and she then buys 1
        // more. After she quits and rejoins, one more buy must report 4 + 1 + 1 = 6, so the
        // holdings from before and after the reload are merged.
        server.disablePlugin(plugin);
        server.enablePlugin(plugin);
        run(alice, "lottery buy 1");
        server.quit(alice);
        assertTrue(run(server.join("alice"), "lottery buy 1").contains("You now hold 6."));
    }
}
