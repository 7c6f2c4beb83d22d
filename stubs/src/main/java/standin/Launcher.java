// The stand-in server's launcher (java -jar server.jar PLUGIN.jar...); no part of the product.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Loads the plug-in jars named, enables them in order, ticks every 50 ms and runs console lines from stdin. */
public final class Launcher {
    private static final String END = "\0end";

    private final StandinServer server;

    private Launcher(StandinServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws InterruptedException {
        File root = new File(System.getProperty("standin.root", "run"));
        StandinServer server = StandinServer.start(root);
        server.setEcho(true);
        List<Plugin> plugins = new ArrayList<>();
        for (String jar : args) {
            try {
                plugins.add(server.loadPlugin(new File(jar)));
            } catch (RuntimeException e) {
                server.getLogger().log(Level.SEVERE, "Could not load " + jar, e);
            }
        }
        plugins.forEach(server::enablePlugin);
        server.getLogger().info("Done: " + plugins.size() + " plug-in(s). Type join NAME, as NAME COMMAND, stop...");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.getLogger().warning("Console input failed: " + e);
            }
            lines.add(END);
        }, "Standin Console");
        reader.setDaemon(true);
        reader.start();

        Launcher launcher = new Launcher(server);
        long next = System.nanoTime();
        boolean running = true;
        while (running) {
            for (String line = lines.poll(); line != null && running; line = lines.poll()) {
                running = launcher.handle(line.trim());
            }
            if (running) {
                server.tick();
                next += TimeUnit.MILLISECONDS.toNanos(50);
                String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (line != null) {
                    running = launcher.handle(line.trim());
                }
                if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(1)) {
                    next = System.nanoTime();
                }
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; false when the server is to stop. */
    private boolean handle(String line) {
        if (line.isEmpty()) {
            return true;
        }
        if (line.equals(END) || line.equals("stop")) {
            return false;
        }
        String[] words = line.split(" ", 3);
        String verb = words[0];
        try {
            switch (verb) {
                case "join" -> server.join(arg(words, 1));
                case "quit" -> {
                    Player player = online(arg(words, 1));
                    if (player != null) {
                        server.quit(player);
                    }
                }
                case "op" -> {
                    server.setOp(server.getOfflinePlayer(arg(words, 1)).getUniqueId(), true);
                    server.getLogger().info("Made " + words[1] + " a server operator");
                }
                case "as" -> {
                    Player player = online(arg(words, 1));
                    if (player != null) {
                        server.dispatchCommand(player, arg(words, 2));
                    }
                }
                case "eco" -> {
                    if (server.economy() == null) {
                        server.getLogger().warning("No Vault economy");
                    } else {
                        var player = server.getOfflinePlayer(arg(words, 1));
                        server.economy().setBalance(player, Double.parseDouble(arg(words, 2)));
                        server.getLogger().info(words[1] + " has " + server.economy().format(server.economy().getBalance(player)));
                    }
                }
                case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(server.getOfflinePlayer(arg(words, 1)),
                        words.length > 2 ? words[2] : ""));
                default -> server.dispatchCommand(server.getConsoleSender(), line);
            }
        } catch (IllegalArgumentException e) {
            server.getLogger().warning(e.getMessage());
        }
        return true;
    }

    private static String arg(String[] words, int index) {
        if (words.length <= index || words[index].isEmpty()) {
            throw new IllegalArgumentException("Usage: " + words[0] + (index == 1 ? " NAME" : " NAME ...") );
        }
        return words[index];
    }

    private Player online(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            server.getLogger().warning(name + " is not online");
        }
        return player;
    }
}
