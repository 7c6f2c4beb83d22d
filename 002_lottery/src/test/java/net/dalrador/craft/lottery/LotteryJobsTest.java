/*
 * Exercises GLottery's scheduled and background work: draws by console raffle or time of day,
 * prize delivery to online and offline winners in money or items, saves that retry after a
 * failure, webhook notices, PlaceholderAPI placeholders, the version check and the metrics
 * start-up. The config helper writes a fresh config.yml before start, and a test passes pairs to
 * it to override the defaults. Any HTTP server a test opens is kept in a field so that stopHttp
 * closes it after the test. Time is moved forward with server ticks at 20 per second. Asynchronous
 * sends are awaited by polling until a deadline.
 */
package net.dalrador.craft.lottery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

import me.clip.placeholderapi.PlaceholderAPI;

import net.dalrador.craft.lottery.common.signal.SignalBus;
import net.dalrador.craft.lottery.common.signal.SignalListener;
import net.dalrador.craft.lottery.common.util.DataManager;
import net.dalrador.craft.lottery.common.util.EconomyManager;
import net.dalrador.craft.lottery.common.version.VersionChecker;
import net.dalrador.craft.lottery.managers.LotteryManager;
import net.dalrador.craft.lottery.orchestrators.OfflineDeliveryManager;
import net.dalrador.craft.lottery.signals.LotteryDrawCompletedSignal;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinServer;

/** The draw, delivery and integration jobs of GLottery, run through the stand-in server. */
class LotteryJobsTest extends ServerTestBase {

    /**
     * Holds the one local HTTP server a test may open; it stays null when a test opens none.
     */
    private HttpServer http;

    @AfterEach
    void stopHttp() {
        if (http != null) {
            // A delay of 0 closes the server at once so its port is released before the next test.
            http.stop(0);
        }
    }

    /** Writes config.yml: manual draws, one player is enough, no outside calls; then the pairs given. */
    private void config(Object... keysAndValues) throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version-check.enabled", false);
        yaml.set("metrics.enabled", false);
        yaml.set("draw.cron", "0");
        yaml.set("draw.min-players", 1);
        yaml.set("draw.portion", 0.5);
        yaml.set("ticket.price", 10.0);
        // Pairs are applied after the defaults, so a pair with the same key replaces the default
        // value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            yaml.set((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        File dir = new File(root, "plugins/GLottery");
        dir.mkdirs();
        yaml.save(new File(dir, "config.yml"));
    }

    /** How many messages the player got that carry every literal part of the message template. */
    private long heard(StandinPlayer player, String key) {
        String template = plugin.getConfigManager().getMessage(key);
        // A blank template would split into nothing and match every message, so it is rejected up
        // front.
        assertFalse(template.isBlank(), "message " + key);
        // Messages are compared with their colour codes intact, so & is turned into §. A template
        // such as "&aWon {amount}!" splits into the parts "§aWon " and "!"; a message counts if it
        // contains both.
        String[] parts = template.replace('&', '§').split("\\{[^}]*}");
        return player.messages().stream().filter(m -> Arrays.stream(parts).allMatch(m::contains)).count();
    }

    private StandinPlayer buyer(String name, double balance, int tickets) {
        StandinPlayer player = server.join(name);
        // When the plugin starts without Vault there is no economy, so no balance is set and the
        // purchase must be paid some other way.
        if (server.economy() != null) {
            server.economy().setBalance(player, balance);
        }
        server.dispatchCommand(player, "lottery buy " + tickets);
        return player;
    }

    private int diamonds(StandinPlayer player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(i -> i != null && i.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum();
    }

    private void raffle() {
        server.dispatchCommand(server.getConsoleSender(), "lottery raffle");
        // Two ticks let the tasks the raffle scheduled, such as delivery and notices, run before
        // the test checks anything.
        server.tick(2);
    }

    /** A Discord webhook on 127.0.0.1 that keeps the bodies it gets; returns its URL. */
    private String webhook(List<String> bodies) throws IOException {
        // Port 0 lets the system choose a free port. The handler replies 204 with length -1,
        // meaning no response body.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/hook";
    }

    private String cronInHalfAnHour() {
        LocalDateTime at = LocalDateTime.now().plusMinutes(30);
        // Formats the time 30 minutes from now as HH:mm, the form draw.cron takes in these tests.
        return String.format("%02d:%02d", at.getHour(), at.getMinute());
    }

    @Test
    void raffleGivesTheTicketHolderHisPortionAndBuffsAndClearsTheTickets() throws Exception {
        config();
        start();
        List<LotteryDrawCompletedSignal> draws = new ArrayList<>();
        SignalListener listener = s -> {
            if (s instanceof LotteryDrawCompletedSignal done) {
                draws.add(done);
            }
        };
        SignalBus.subscribe(listener);
        try {
            StandinPlayer alice = buyer("alice", 100, 3);
            StandinPlayer bob = server.join("bob");
            raffle();

            // 3 tickets at 10 make a pot of 30, and the portion of 0.5 pays 15, so alice ends with
            // 100 - 30 + 15 = 85. The other 15 stays in the pot and is the prize amount in the
            // signal.
            assertEquals(85.0, server.economy().getBalance(alice), 1e-9);
            assertEquals(15.0, plugin.getLotteryManager().getCurrentPot(), 1e-9);
            assertEquals(1, heard(bob, "winner"));
            assertTrue(alice.hasPotionEffect(PotionEffectType.getByName("SPEED")));
            assertTrue(plugin.getLotteryManager().getLeaderboard().isEmpty());
            assertEquals(1, draws.size());
            assertEquals(alice.getUniqueId(), draws.get(0).getWinner());
            assertEquals(15L, draws.get(0).getPrizeAmount());
        } finally {
            SignalBus.unsubscribe(listener);
        }
    }

    @Test
    void scheduledDrawWithTooFewPlayersIsCancelledAndTheNextDrawIsRemindedOfAgain() throws Exception {
        String cron = cronInHalfAnHour();
        config("draw.cron", cron, "draw.min-players", 2, "reminder.minutes", 5);
        start();
        // The next draw time is shown with seconds, so the configured HH:mm is followed by ":00".
        assertTrue(plugin.getLotteryManager().getNextDrawTime().endsWith(" " + cron + ":00"));
        StandinPlayer alice = buyer("alice", 100, 1);

        // 31 minutes of ticks pass both the 5-minute reminder and the draw time. Two players are
        // required and only alice holds a ticket, so the draw is cancelled and her ticket is kept.
        server.tick(31 * 60 * 20);
        assertEquals(1, heard(alice, "draw-soon"));
        assertEquals(1, heard(alice, "no-winner"));
        assertEquals(1, plugin.getLotteryManager().getLeaderboard().get("alice"));

        // Another 26 minutes brings a second draw-soon reminder but no second cancellation notice.
        server.tick(26 * 60 * 20);
        assertEquals(2, heard(alice, "draw-soon"));
        assertEquals(1, heard(alice, "no-winner"));
    }

    @Test
    void offlineVaultWinnerIsPaidAndToldOnJoinEvenAfterRestartWithoutHisOldTickets() throws Exception {
        config();
        start();
        StandinPlayer alice = buyer("alice", 100, 2);
        server.quit(alice);
        raffle();
        // Pot of 20 at portion 0.5: alice pays 20 and wins 10 while offline, so she has 100 - 20 +
        // 10 = 90.
        assertEquals(90.0, server.economy().getBalance(alice), 1e-9);
        buyer("bob", 100, 1);

        restart();
        // The 10 left after the draw plus bob's 10-ticket gives 20. The pot and the draw count
        // must both survive the restart.
        assertEquals(10.0 + 10.0, plugin.getLotteryManager().getCurrentPot(), 1e-9);
        assertEquals(1, plugin.getDataManager().getTotalDraws());
        alice = server.join("alice");
        server.join("bob");
        server.tick(2);
        assertTrue(heard(alice, "winner-notification-vault") > 0);
        assertTrue(alice.hasPotionEffect(PotionEffectType.getByName("SPEED")));
        assertEquals(0, plugin.getLotteryManager().getLeaderboard().getOrDefault("alice", 0));
        assertEquals(1, plugin.getLotteryManager().getLeaderboard().get("bob"));
    }

    @Test
    void offlineVaultWinnerWhoseDepositFailsIsPaidOnJoin() throws Exception {
        config();
        start();
        // The offline deposit always throws here. The delivery manager is built around a
        // LotteryManager that uses this economy, and the test expects the 40 to reach alice when
        // she joins.
        EconomyManager failing = new EconomyManager(plugin) {
            @Override
            public boolean depositOffline(UUID playerId, double amount) {
                throw new IllegalStateException("economy unavailable");
            }
        };
        new OfflineDeliveryManager(new LotteryManager(plugin, failing, null, null), plugin.getConfigManager(), plugin.getDataManager())
                .deliverPrizeToOffline(StandinServer.offlineUuid("alice"), "alice", 40);
        StandinPlayer alice = server.join("alice");
        assertEquals(40.0, server.economy().getBalance(alice), 1e-9);
    }

    @Test
    void dataWhoseSaveFailedOnceIsWrittenByTheNextPeriodicSave() throws Exception {
        config();
        start();
        AtomicInteger saves = new AtomicInteger();
        DataManager store = new DataManager(plugin, "data.yml", 1) {
            @Override
            protected void saveToStorage() {
                // Only the first save attempt throws; later attempts go through to the real save.
                if (saves.incrementAndGet() == 1) {
                    throw new IllegalStateException("storage busy");
                }
                super.saveToStorage();
            }
        };
        store.set("global.total_draws", 7);
        // Waits up to 5 s, in 50 ms steps, for the periodic save to make a second attempt after
        // the failed first one.
        for (long end = System.currentTimeMillis() + 5_000; saves.get() < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(2, saves.get());
        store.shutdown();
    }

    @Test
    void offlineItemWinnerGetsTheItemsOnJoinWhenVaultIsMissing() throws Exception {
        // Without Vault the tickets are paid in diamonds: 2 tickets at 5 take all 10. With a
        // portion of 1.0 the whole pot goes to the offline winner, so she gets all 10 back when
        // she joins.
        config("ticket.price", 5.0, "draw.portion", 1.0);
        start(false);
        StandinPlayer alice = server.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 10));
        server.dispatchCommand(alice, "lottery buy 2");
        assertEquals(0, diamonds(alice));
        server.quit(alice);
        raffle();

        alice = server.join("alice");
        server.tick(2);
        assertEquals(10, diamonds(alice));
        assertEquals(1, heard(alice, "item-prize-received"));
    }

    @Test
    void onlineItemWinnerWithAFullInventoryClaimsThePrizeLater() throws Exception {
        config("ticket.price", 5.0, "draw.portion", 1.0, "currency.type", "ITEM");
        start(false);
        StandinPlayer alice = server.join("alice");
        alice.getInventory().addItem(new ItemStack(Material.DIAMOND, 10));
        server.dispatchCommand(alice, "lottery buy 2");
        // Fills 36 slots with single enchanted books, except slot 35, which holds 60 diamonds.
        // That leaves room for only 4 of the 10 diamonds won.
        for (int slot = 0; slot < 36; slot++) {
            alice.getInventory().setItem(slot, new ItemStack(slot == 35 ? Material.DIAMOND : Material.ENCHANTED_BOOK, slot == 35 ? 60 : 1));
        }
        raffle();
        assertEquals(1, heard(alice, "claim-inventory-full"));
        assertEquals(60, diamonds(alice)); // room for 4 of 10: nothing is handed over twice

        // Freeing slot 0 makes room for the whole prize, so the claim brings alice to 60 + 10 =
        // 70.
        alice.getInventory().setItem(0, null);
        server.dispatchCommand(alice, "lottery claim");
        server.tick(2);
        assertEquals(70, diamonds(alice));
        assertEquals(1, heard(alice, "claim-success"));
    }

    @Test
    void discordGetsEachFlaggedNoticeAsAnEmbed() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Pot milestones are switched off so the donation does not add a milestone notice, which
        // keeps the expected count at four.
        config("messaging.backends.discord.webhooks.default", webhook(bodies),
                "messaging.notifications.pot-milestones", false, "draw.cron", cronInHalfAnHour(), "reminder.minutes", 5);
        start();

        // 26 minutes of ticks pass the 5-minute reminder for the draw 30 minutes ahead. Then come
        // a raffle with no tickets, a donation, and a raffle with one holder, each meant to send
        // one of the four titles below.
        server.tick(26 * 60 * 20);
        raffle();
        server.dispatchCommand(server.getConsoleSender(), "lottery donate 2000");
        buyer("alice", 100, 1);
        raffle();

        List<String> titles = List.of("Coming Soon", "Draw Cancelled", "Pot Donation", "We Have a Winner");
        for (long end = System.currentTimeMillis() + 10_000; bodies.size() < titles.size() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // The extra wait gives any surplus notice time to arrive, so the size check also catches
        // duplicates.
        Thread.sleep(200);
        assertEquals(titles.size(), bodies.size(), bodies.toString());
        for (String title : titles) {
            assertTrue(bodies.stream().anyMatch(b -> b.contains("\"embeds\"") && b.contains(title)), title);
        }
    }

    @Test
    void discordGetsANoticeHeldBackByTheRateLimitOnceTheLimitRefills() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        config("messaging.backends.discord.webhooks.default", webhook(bodies), "messaging.notifications.pot-milestones", false);
        start();
        // Sends 101 donation notices. The wait loop ticks the server so any notice the rate limit
        // held back can be re-sent.
        for (int i = 0; i < 101; i++) {
            server.dispatchCommand(server.getConsoleSender(), "lottery donate 1");
        }
        for (long end = System.currentTimeMillis() + 5_000; bodies.size() < 101 && System.currentTimeMillis() < end; ) {
            server.tick();
            Thread.sleep(50);
        }
        assertEquals(101, bodies.size());
    }

    @Test
    void placeholdersResolveThroughPlaceholderApi() throws Exception {
        config();
        start();
        StandinPlayer alice = buyer("alice", 100, 2);
        // Pot 20.00 from 2 tickets at 10, ticket price 10.00, 2 tickets held and 2 in total, 1
        // player, 0 draws. The next draw shows as "Manual draws only" because of the manual draw
        // setting.
        assertEquals("20.00 20.00 2 Manual draws only 2 10.00 1 0", PlaceholderAPI.setPlaceholders(alice,
                "%glottery_pot% %glottery_jackpot% %glottery_tickets% %glottery_nextdraw% %glottery_totaltickets% "
                        + "%glottery_ticketprice% %glottery_players% %glottery_totaldraws%"));
    }

    @Test
    void versionCheckTellsPermittedPlayersOfANewerVersion() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves a JSON list of two published versions. The checker, started as version 1.0.0, is
        // expected to report 2.0.0 as newer.
        http.createContext("/v2/project/g-lottery/version", exchange -> {
            byte[] body = ("[{\"version_number\":\"1.5.0\",\"date_published\":\"2024-01-01T00:00:00Z\"},"
                    + "{\"version_number\":\"2.0.0\",\"date_published\":\"2025-01-01T00:00:00Z\"}]").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        config();
        start();
        StandinPlayer admin = server.join("admin");
        admin.setOp(true);
        StandinPlayer bob = server.join("bob");
        // Bob is explicitly denied the notify permission, so he must get no message while the op
        // admin does.
        bob.setPermission(GLottery.VERSION_NOTIFY_PERMISSION, false);

        VersionChecker checker = new VersionChecker(plugin, GLottery.MODRINTH_PROJECT_ID, "1.0.0", HttpClient.newHttpClient(),
                URI.create("http://127.0.0.1:" + http.getAddress().getPort() + "/v2/project/"), true, GLottery.VERSION_NOTIFY_PERMISSION);
        // checkNow returns a future; get blocks until the local server has answered.
        assertEquals(Optional.of("2.0.0"), checker.checkNow().get());
        assertTrue(admin.messages().stream().anyMatch(m -> m.contains("2.0.0")));
        assertTrue(bob.messages().isEmpty());
    }

    @Test
    void metricsStartWithRelocatedBStats() throws Exception {
        config("metrics.enabled", true);
        // bStats' own switch off: it still checks its relocation, but never schedules a submission.
        YamlConfiguration bStats = new YamlConfiguration();
        bStats.set("enabled", false);
        new File(root, "plugins/bStats").mkdirs();
        bStats.save(new File(root, "plugins/bStats/config.yml"));
        start();

        // Start-up must log that metrics are enabled and log no initialisation failure.
        assertTrue(log.contains("Metrics (bStats) enabled"), log.toString());
        assertFalse(log.stream().anyMatch(m -> m.startsWith("Failed to initialize metrics")), log.toString());
    }
}
