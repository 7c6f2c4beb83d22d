// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.plugin.PluginDescriptionFile;

/** What the server hands a plug-in while constructing it (read by the JavaPlugin constructor). */
public final class PluginContext {
    private static final ThreadLocal<PluginContext> PENDING = new ThreadLocal<>();

    private final StandinServer server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final ClassLoader classLoader;
    private final Logger logger;
    private volatile boolean enabled;

    PluginContext(StandinServer server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = server.newLogger(description.getName());
    }

    static void offer(PluginContext context) {
        PENDING.set(context);
    }

    /** The context of the plug-in being constructed on this thread, once; null when none. */
    public static PluginContext take() {
        PluginContext context = PENDING.get();
        PENDING.remove();
        return context;
    }

    public StandinServer getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
