package net.dalrador.craft.lottery;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server (with its Vault and PlaceholderAPI) and GLottery loaded from its
 * plugin.yml, as the server does it; stops it after each test. Tests may write plugins/GLottery
 * files under root before calling start(). GLottery's log of the last start is kept in log.
 */
public abstract class ServerTestBase {

    @TempDir
    protected File root;

    protected StandinServer server;
    protected GLottery plugin;
    protected final List<String> log = new CopyOnWriteArrayList<>();

    protected GLottery start() {
        return start(true);
    }

    protected GLottery start(boolean vault) {
        server = StandinServer.start(root, vault, true);
        plugin = (GLottery) server.loadPlugin(getClass().getClassLoader());
        log.clear();
        plugin.getLogger().addHandler(new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        });
        server.enablePlugin(plugin);
        return plugin;
    }

    /** Stops the server and starts a new one on the same folder, as a restart does. */
    protected GLottery restart() {
        server.stop();
        return start();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
