package net.dalrador.craft.lottery;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server (with its Vault and PlaceholderAPI) and GLottery loaded from its
 * plugin.yml, as the server does it; stops it after each test. Tests may write plugins/GLottery
 * files under root before calling start().
 */
public abstract class ServerTestBase {

    @TempDir
    protected File root;

    protected StandinServer server;
    protected GLottery plugin;

    protected GLottery start() {
        return start(true);
    }

    protected GLottery start(boolean vault) {
        server = StandinServer.start(root, vault, true);
        plugin = (GLottery) server.loadPlugin(getClass().getClassLoader());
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
