package net.dalrador.craft.lottery;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.lang.reflect.Method;

import net.dalrador.craft.lottery.commands.LotteryCommand;
import net.dalrador.craft.lottery.common.notification.PlayerNotificationService;
import net.dalrador.craft.lottery.common.util.FoliaSupport;
import net.dalrador.craft.lottery.common.version.VersionChecker;
import net.dalrador.craft.lottery.managers.ConfigManager;
import net.dalrador.craft.lottery.managers.DataManager;
import net.dalrador.craft.lottery.managers.DiscordNotifier;
import net.dalrador.craft.lottery.managers.LotteryConfigLoader;
import net.dalrador.craft.lottery.managers.LotteryManager;
import net.dalrador.craft.lottery.managers.MetricsManager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for GLottery - a lottery system for Minecraft servers.
 * This class handles plugin lifecycle, configuration management, and coordinates
 * all lottery operations including ticket sales, draws, and prize distribution.
 */
public class GLottery extends JavaPlugin {
    
    /** bStats metrics plugin ID for tracking anonymous usage statistics */
    public static final int BSTATS_PLUGIN_ID = 28388;
    
    /**
     * These fields stay null until onEnable creates them, except the four the package-private
     * constructor sets. Getters return whatever is current, so callers may see null.
     */
    private ConfigManager configManager;
    private DataManager dataManager;
    private LotteryManager lotteryManager;
    private LotteryCommand lotteryCommand;
    private DiscordNotifier discordNotifier;
    private VersionChecker versionChecker;
    private LotteryConfigLoader lotteryConfigLoader;

    private PlayerNotificationService notificationService;

    // PlaceholderAPI integration (optional dependency)
    // Stored as Object to avoid ClassNotFoundException if PlaceholderAPI is not present
    private Object placeholderManager;

    /**
     * Package-private constructor taking pre-built managers.
     * @param configManager The configuration manager
     * @param dataManager The data manager
     * @param lotteryManager The lottery manager
     * @param lotteryCommand The lottery command handler
     */
    GLottery(ConfigManager configManager, DataManager dataManager, LotteryManager lotteryManager, LotteryCommand lotteryCommand) {
        // If onEnable later runs, initializeManagers and registerCommands replace all four values
        // given here with newly created ones.
        this.configManager = configManager;
        this.dataManager = dataManager;
        this.lotteryManager = lotteryManager;
        this.lotteryCommand = lotteryCommand;
    }
    
    /**
     * Public no-args constructor required by Bukkit.
     */
    public GLottery() {
        // Required by Bukkit - managers will be initialized in onEnable()
    }
    
    /**
     * Startup order matters: managers first, then notification wiring, config upgrade, commands,
     * scheduling and listeners. Optional features come last and each logs its own failure instead
     * of stopping the enable.
     */
    @Override
    public void onEnable() {
        // Detect and log server type
        try {
            // Detection is informational only, and any exception is swallowed so it never blocks
            // enabling.
            getLogger().info("Server type detected: " + FoliaSupport.getServerType());
        } catch (Exception e) {
            // FoliaSupport not available or error - continue anyway
        }

        // Initialize all managers and services
        initializeManagers();
        // Must run after initializeManagers, since the delivery callback is only wired when
        // lotteryManager already exists.
        initializeNotificationService();

        // Upgrade config if needed (add missing settings for existing users)
        upgradeConfigIfNeeded();

        // Register command handler
        registerCommands();

        // Initialize interval-based scheduling after all managers are ready
        if (lotteryManager != null) {
            // Scheduling starts only after the config upgrade and command registration, and is
            // skipped when the lottery manager factory returned null.
            lotteryManager.initializeScheduling();
        }

        // Register event listeners
        registerListeners();

        // Enable optional features
        enableMetrics();
        enableVersionChecker();
        registerPlaceholders();

        // Log successful activation with version if available
        try {
            // getPluginMeta is Paper API. A null result or any exception falls back to the message
            // without a version.
            PluginMeta pluginMeta = getPluginMeta();
            if (pluginMeta != null) {
                getLogger().info("G-Lottery v" + pluginMeta.getVersion() + " enabled!");
            } else {
                getLogger().info("G-Lottery enabled!");
            }
        } catch (Exception e) {
            // Fallback if plugin meta not available
            getLogger().info("G-Lottery enabled!");
        }
    }

    /**
     * Initialize all core managers.
     */
    protected void initializeManagers() {
        // Created in this order, so a factory that reads another manager through this plugin's
        // getters during construction sees only those created above it.
        lotteryConfigLoader = createLotteryConfigLoader();
        configManager = createConfigManager();
        dataManager = createDataManager();
        discordNotifier = createDiscordNotifier();
        lotteryManager = createLotteryManager();
    }

    /**
     * Initialize the player notification service.
     */
    protected void initializeNotificationService() {
        try {
            // Throwable is caught so errors such as a missing class also fall through to the
            // warning and leave the service null.
            notificationService = createNotificationService();
            // Connect the notification service to the lottery manager for delivery callbacks
            if (notificationService != null && lotteryManager != null) {
                // The callback reads the lotteryManager field each time it fires, so it reaches
                // whichever instance is current and is skipped if the field has become null.
                notificationService.setDeliveryCallback((player, playerId, notification) -> {
                    // Hand prize delivery completion over to the lottery manager
                    if (lotteryManager != null) {
                        lotteryManager.handlePrizeDeliveryCallback(player, playerId, notification);
                    }
                });
            }
        } catch (Throwable t) {
            // If the service cannot be created, log and continue without it
            getLogger().warning("Failed to initialize notification service: " + t.getMessage());
            // Callers of getNotificationService must cope with null after this path.
            notificationService = null;
        }
    }

    /**
     * Upgrade config with missing settings for existing users.
     * Automatically adds new config options introduced in updates.
     */
    protected void upgradeConfigIfNeeded() {
        try {
            // configManager comes from initializeManagers. Any exception here, including one from
            // a null manager, is caught below and only logged as a warning.
            FileConfiguration config = configManager.getConfig();
            boolean needsSave = false;

            // Track if messaging section is completely missing
            boolean hasMessagingSection = config.contains("messaging");

            // Add messaging section with Discord settings if missing
            if (!hasMessagingSection) {
                // Each key is written only when absent, so values an admin already set are never
                // overwritten. Discord starts enabled with an empty webhook.
                config.set("messaging.enabled", true);
                config.set("messaging.backends.discord.enabled", true);
                config.set("messaging.backends.discord.webhooks.default", "");
                config.set("messaging.backends.discord.username", "Lottery Bot");
                config.set("messaging.backends.discord.avatar-url", "");
                needsSave = true;
            }

            // Add individual notification settings if they are missing
            if (!config.contains("messaging.notifications.draw-reminders")) {
                config.set("messaging.notifications.draw-reminders", true);
                needsSave = true;
            }
            if (!config.contains("messaging.notifications.winners")) {
                config.set("messaging.notifications.winners", true);
                needsSave = true;
            }
            if (!config.contains("messaging.notifications.draw-cancelled")) {
                config.set("messaging.notifications.draw-cancelled", true);
                needsSave = true;
            }

            // Add pot-donations setting
            if (!config.contains("messaging.notifications.pot-donations")) {
                config.set("messaging.notifications.pot-donations", true);
                needsSave = true;
            }

            // Add pot milestone settings
            if (!config.contains("messaging.notifications.pot-milestones")) {
                config.set("messaging.notifications.pot-milestones", true);
                needsSave = true;
            }
            if (!config.contains("messaging.pot-milestone-thresholds")) {
                // Thresholds are one comma-separated string of six values, from 1000 up to 100000,
                // not a YAML list.
                config.set("messaging.pot-milestone-thresholds", "1000,5000,10000,25000,50000,100000");
                needsSave = true;
            }

            // The file is written only when a key was added, so an already complete config is not
            // rewritten on every start.
            if (needsSave) {
                configManager.saveConfig();
                
                // Log upgrade message
                if (hasMessagingSection) {
                    // Minor upgrade - just added new notification settings
                    getLogger().info("Config upgraded successfully! Added missing messaging notification settings.");
                } else {
                    // Major upgrade - added entire messaging section
                    getLogger().info("Config upgraded successfully! Discord notifications are now available.");
                    getLogger().info("To enable Discord, add your webhook URL to: messaging.backends.discord.webhooks.default");
                }
            }
        } catch (Exception e) {
            // Failure does not stop enabling, and keys already set in memory stay there even if
            // the save did not happen.
            getLogger().warning("Failed to upgrade config: " + e.getMessage());
        }
    }

    /**
     * Register and configure plugin commands.
     */
    protected void registerCommands() {
        lotteryCommand = createLotteryCommand();
        // The "lottery" command must be declared in the plugin descriptor, because getCommand
        // returns null otherwise and this line throws.
        getCommand("lottery").setExecutor(lotteryCommand);
        getCommand("lottery").setTabCompleter(lotteryCommand);
    }

    /**
     * Register event listeners.
     */
    protected void registerListeners() {
        // The listener looks up the lottery manager through the plugin on every event rather than
        // holding it.
        getServer().getPluginManager().registerEvents(new LotteryListener(this), this);
    }

    // Protected factory methods
    /**
     * Create the configuration manager instance.
     * @return The configuration manager
     */
    protected ConfigManager createConfigManager() {
        // Factory methods are protected so a subclass can supply different instances, since the
        // init methods call them instead of the constructors.
        // Shares the loader created just before, so a reload through this manager reaches the
        // settings read from getLotteryConfigLoader() too.
        return new ConfigManager(lotteryConfigLoader.getUnderlyingConfigManager(), lotteryConfigLoader);
    }

    /**
     * Create the lottery configuration loader instance.
     * @return The lottery configuration loader
     */
    protected LotteryConfigLoader createLotteryConfigLoader() {
        return new LotteryConfigLoader(this);
    }

    /**
     * Create the data manager instance.
     * @return The data manager
     */
    protected DataManager createDataManager() {
        return new DataManager(this);
    }

    /**
     * Create the Discord notifier instance.
     * @return The Discord notifier
     */
    protected DiscordNotifier createDiscordNotifier() {
        return new DiscordNotifier(this);
    }

    /**
     * Create the lottery manager instance.
     * @return The lottery manager
     */
    protected LotteryManager createLotteryManager() {
        return new LotteryManager(this);
    }

    /**
     * Create the lottery command instance.
     * @return The lottery command
     */
    protected LotteryCommand createLotteryCommand() {
        return new LotteryCommand(this);
    }

    /**
     * Create the notification service instance.
     * @return The notification service
     */
    protected PlayerNotificationService createNotificationService() {
        return PlayerNotificationService.create(this);
    }

    /**
     * Enable bStats metrics if configured.
     */
    protected void enableMetrics() {
        // Metrics start only when the loader exists and its config flag is on.
        if (lotteryConfigLoader != null && lotteryConfigLoader.isMetricsEnabled()) {
            try {
                MetricsManager.start(this, BSTATS_PLUGIN_ID);
                getLogger().info("Metrics (bStats) enabled");
            } catch (Throwable t) {
                // If bStats is not shaded/relocated, a runtime check in MetricsManager will throw.
                // Avoid crashing plugin enable and instead log a clear warning to server admins.
                if (t instanceof IllegalStateException && t.getMessage() != null && t.getMessage().contains("bStats Metrics class has not been relocated")) {
                    // This branch relies on the exact message text MetricsManager throws. If that
                    // text changes, the generic warning below is used.
                    getLogger().warning("Failed to initialize metrics: bStats appears not to be shaded/relocated correctly. Please ensure the bStats dependency is relocated (shaded) to avoid classpath conflicts. Metrics will be disabled.");
                } else {
                    getLogger().warning("Failed to initialize metrics: " + t.getMessage());
                }
            }
        }
    }

    /**
     * Enable version checker if configured.
     * Safely initializes version checker with Modrinth integration.
     */
    protected void enableVersionChecker() {
        if (lotteryConfigLoader != null && lotteryConfigLoader.isVersionCheckEnabled()) {
            try {
                boolean notify = lotteryConfigLoader.isVersionNotifyAdmin();
                String perm = lotteryConfigLoader.getVersionNotifyPermission();
                versionChecker = new VersionChecker(this, MODRINTH_PROJECT_ID, notify, perm);
                versionChecker.startPeriodicChecks();
                getLogger().info("Version checker (Modrinth) enabled");
            } catch (Throwable t) {
                // Some throwables have a null message, so toString gives at least the type name.
                getLogger().warning("Failed to initialize version checker: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
            }
        }
    }

    /**
     * Register PlaceholderAPI expansion if available.
     * Safely handles the case where PlaceholderAPI is not installed.
     */
    protected void registerPlaceholders() {
        // Guard against the server or plugin manager being unavailable
        if (getServer() == null || getServer().getPluginManager() == null) {
            return;
        }

        // Check if PlaceholderAPI is available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                // Use reflection to avoid ClassNotFoundError if PlaceholderAPI is not installed
                // The PlaceholderManager class contains all PAPI API calls and will only be
                // loaded if this code path executes (i.e., PAPI is present)
                Class<?> placeholderClass = Class.forName("net.dalrador.craft.lottery.managers.PlaceholderManager");
                // PlaceholderManager is loaded by name so its PlaceholderAPI references are only
                // resolved when that plugin is present. It must offer a public constructor taking
                // GLottery.
                Object manager = placeholderClass.getConstructor(GLottery.class).newInstance(this);

                // Call register() method
                Method registerMethod = placeholderClass.getMethod("register");
                // register is looked up as a public no-argument method and its boolean result
                // comes back boxed. A null result would throw on unboxing below and reach the
                // Throwable handler.
                Boolean registered = (Boolean) registerMethod.invoke(manager);

                if (registered) {
                    // The manager is kept only after a successful registration.
                    this.placeholderManager = manager;
                    getLogger().info("PlaceholderAPI integration enabled");
                } else {
                    getLogger().warning("Failed to register PlaceholderAPI expansion");
                }
            } catch (ClassNotFoundException e) {
                // Must stay ahead of the Throwable handler, which also covers this exception.
                getLogger().warning("PlaceholderAPI integration class not found: " + e.getMessage());
            } catch (Throwable t) {
                getLogger().warning("Failed to register PlaceholderAPI: " + t.getMessage());
            }
        }
    }
    
    @Override
    public void onDisable() {
        // Save all data before shutdown
        if (dataManager != null) {
            // Null when enabling stopped before the data manager was created.
            dataManager.shutdown();
        }
        if (notificationService != null) {
            notificationService.shutdown();
        }
        getLogger().info("G-Lottery disabled!");
    }
    
    /**
     * Get the configuration manager.
     * @return The configuration manager instance
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    /**
     * Get the lottery configuration loader.
     * @return The lottery configuration loader instance
     */
    public LotteryConfigLoader getLotteryConfigLoader() {
        return lotteryConfigLoader;
    }

    /**
     * Get the data manager.
     * @return The data manager instance
     */
    public DataManager getDataManager() {
        return dataManager;
    }
    
    /**
     * Get the lottery manager.
     * @return The lottery manager instance
     */
    public LotteryManager getLotteryManager() {
        return lotteryManager;
    }
    
    /**
     * Get the lottery command handler.
     * @return The lottery command instance
     */
    public LotteryCommand getLotteryCommand() {
        return lotteryCommand;
    }

    /**
     * Get the notification service.
     * @return The notification service instance
     */
    public PlayerNotificationService getNotificationService() {
        // Null when creation failed in initializeNotificationService.
        return notificationService;
    }

    /**
     * Get the Discord notifier.
     * @return The Discord notifier instance
     */
    public DiscordNotifier getDiscordNotifier() {
        return discordNotifier;
    }

    /**
     * Project ID on Modrinth for version checking.
     */
    public static final String MODRINTH_PROJECT_ID = "g-lottery";

    /**
     * Permission required to receive new version notifications.
     */
    public static final String VERSION_NOTIFY_PERMISSION = "glottery.notify";
}
