package net.dalrador.craft.enchantbooks;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server with EnchantBooks loaded from its plugin.yml and enabled, as the
 * server does it, and stops it after each test.
 */
public abstract class ServerTestBase {

    @TempDir
    protected File root;

    protected StandinServer server;
    protected EnchantBooks plugin;

    @BeforeEach
    void startServer() {
        server = StandinServer.start(root);
        plugin = (EnchantBooks) server.loadPlugin(getClass().getClassLoader());
        server.enablePlugin(plugin);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }
}
