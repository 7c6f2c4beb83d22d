// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.PluginContext;

public abstract class JavaPlugin implements Plugin {
    private final PluginContext context;
    private final File configFile;
    private FileConfiguration config;

    /** Only the server creates plug-ins: it hands the new one its context while it constructs it. */
    public JavaPlugin() {
        context = PluginContext.take();
        if (context == null) {
            throw new IllegalStateException("JavaPlugin requires the server to load it");
        }
        configFile = new File(context.getDataFolder(), "config.yml");
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final String getName() {
        return context.getDescription().getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return context.getDescription();
    }

    @Override
    public final PluginMeta getPluginMeta() {
        // Paper's PluginMeta also carries the name, main class, authors and more, but the lambda
        // here supplies only the description's version.
        return () -> context.getDescription().getVersion();
    }

    @Override
    public final File getDataFolder() {
        return context.getDataFolder();
    }

    @Override
    public final Logger getLogger() {
        return context.getLogger();
    }

    @Override
    public final Server getServer() {
        return context.getServer();
    }

    @Override
    public final boolean isEnabled() {
        return context.isEnabled();
    }

    public PluginCommand getCommand(String name) {
        return context.getServer().getPluginCommand(this, name);
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    @Override
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    @Override
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        File outFile = new File(getDataFolder(), resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            }
            if (outFile.exists() && !replace) {
                getLogger().warning("Could not save " + outFile.getName() + " to " + outFile + " because "
                        + outFile.getName() + " already exists.");
                return;
            }
            Files.createDirectories(outFile.getAbsoluteFile().getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                in.transferTo(out);
            }
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public InputStream getResource(String filename) {
        try {
            // Bukkit rejects a null filename with IllegalArgumentException, but here the null
            // reaches the class loader's getResource, which throws NullPointerException.
            URL url = context.getClassLoader().getResource(filename);
            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return getName() + " v" + getDescription().getVersion();
    }
}
