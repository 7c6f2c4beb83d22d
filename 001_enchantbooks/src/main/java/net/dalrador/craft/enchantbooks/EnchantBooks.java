/*
 * Bukkit plugin entry point that, on enable, builds every manager, registry, listener and the
 * command in a fixed order and keeps them in fields exposed through getters. Namespaced keys come
 * first, then configuration, then the enchantment, recipe and anvil managers, which share one
 * enchantment manager. XML enchantments are loaded into that manager before recipes are
 * registered, the trigger map is built and the listeners are attached. Reload clears and reloads
 * the XML enchantments and rebuilds the trigger map, and disable unregisters the recipes.
 */
package net.dalrador.craft.enchantbooks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import net.dalrador.craft.enchantbooks.commands.EnchantBooksCommand;
import net.dalrador.craft.enchantbooks.common.util.ConfigManager;
import net.dalrador.craft.enchantbooks.common.util.NamespacedKeyRegistry;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;
import net.dalrador.craft.enchantbooks.enchantments.xml.ActionRegistry;
import net.dalrador.craft.enchantbooks.enchantments.xml.BehaviorRegistry;
import net.dalrador.craft.enchantbooks.enchantments.xml.ConditionRegistry;
import net.dalrador.craft.enchantbooks.listeners.AnvilListener;
import net.dalrador.craft.enchantbooks.listeners.CraftListener;
import net.dalrador.craft.enchantbooks.listeners.DynamicEffectListener;
import net.dalrador.craft.enchantbooks.listeners.PlayerJoinListener;
import net.dalrador.craft.enchantbooks.managers.AnvilManager;
import net.dalrador.craft.enchantbooks.managers.EnchantBooksConfig;
import net.dalrador.craft.enchantbooks.managers.EnchantmentManager;
import net.dalrador.craft.enchantbooks.managers.RecipeManager;
import net.dalrador.craft.enchantbooks.managers.XmlEnchantmentLoader;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class EnchantBooks extends JavaPlugin {

    /**
     * Static keys stay null until onEnable assigns them, so any code reading them before the
     * plugin enables gets null.
     */
    public static NamespacedKey KEY_ENCHANTMENT_TYPE;
    public static NamespacedKey KEY_ENCHANTMENT_LEVEL;

    public static final int BSTATS_PLUGIN_ID = 28887;

    /**
     * Each manager field is assigned once in onEnable, so the getters below return null until the
     * plugin has enabled.
     */
    private ConfigManager configManager;
    private EnchantBooksConfig config;
    private EnchantmentManager enchantmentManager;
    private AnvilManager anvilManager;
    private RecipeManager recipeManager;
    private ConditionRegistry conditionRegistry;
    private ActionRegistry actionRegistry;
    private BehaviorRegistry behaviorRegistry;
    private XmlEnchantmentLoader xmlLoader;
    private DynamicEffectListener dynamicEffectListener;

    @Override
    public void onEnable() {
        // Initialize namespaced keys
        NamespacedKeyRegistry keyRegistry = new NamespacedKeyRegistry(this);
        KEY_ENCHANTMENT_TYPE = keyRegistry.register("enchantment_type");
        KEY_ENCHANTMENT_LEVEL = keyRegistry.register("enchantment_level");

        // Initialize config manager
        configManager = new ConfigManager(this);
        // The config wrapper is built on the manager before loadConfig runs, and this same wrapper
        // is later handed to the anvil manager and the command.
        config = new EnchantBooksConfig(configManager);
        configManager.loadConfig();

        // Initialize enchantment system
        enchantmentManager = new EnchantmentManager(this);
        // The recipe and anvil managers receive the enchantment manager created just above, so all
        // three work from one set of registered enchantments.
        recipeManager = new RecipeManager(this, enchantmentManager);
        anvilManager = new AnvilManager(config, enchantmentManager, recipeManager);

        // Initialize XML enchantment system
        conditionRegistry = new ConditionRegistry();
        // Default conditions are registered before the loader receives this registry.
        conditionRegistry.registerDefaults();

        behaviorRegistry = new BehaviorRegistry();
        behaviorRegistry.registerDefaults();

        actionRegistry = new ActionRegistry();
        // The behavior registry is attached before the action defaults are registered, and it is
        // fully populated before that happens.
        actionRegistry.setBehaviorRegistry(behaviorRegistry);
        actionRegistry.registerDefaults();

        xmlLoader = new XmlEnchantmentLoader(this, conditionRegistry, actionRegistry);
        // Loading runs after all three registries are filled and before recipe registration and
        // the trigger-map rebuild, so those later steps see the loaded enchantments.
        loadXmlEnchantments();

        // Register recipes
        recipeManager.registerRecipes();
        // A failed validation only logs a warning, and enabling carries on.
        if (!recipeManager.validateRecipes()) {
            getLogger().warning("Some recipes failed validation - check configuration");
        }

        // Register event listeners
        getServer().getPluginManager().registerEvents(new AnvilListener(anvilManager, enchantmentManager), this);
        getServer().getPluginManager().registerEvents(new CraftListener(recipeManager, enchantmentManager), this);

        // Register XML enchantment listeners
        dynamicEffectListener = new DynamicEffectListener(enchantmentManager, this);
        // The trigger map is built before the listener is registered, so the listener already has
        // its map when it starts receiving events.
        dynamicEffectListener.rebuildTriggerMap();
        getServer().getPluginManager().registerEvents(dynamicEffectListener, this);

        // Register player join listener for recipe discovery
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(recipeManager), this);

        // Discover recipes for online players
        for (Player player : getServer().getOnlinePlayers()) {
            // Players already online when the plugin enables fire no join event, so their recipes
            // are discovered here instead.
            recipeManager.discoverRecipesForPlayer(player);
        }

        // Register commands
        EnchantBooksCommand command = new EnchantBooksCommand(this, config, enchantmentManager, recipeManager);
        // getCommand returns null unless the plugin descriptor declares "enchantbooks".
        getCommand("enchantbooks").setExecutor(command);
        getCommand("enchantbooks").setTabCompleter(command);

        getLogger().info("EnchantBooks enabled");
    }

    @Override
    public void onDisable() {
        // The null check covers an onEnable that failed before recipeManager was assigned.
        if (recipeManager != null) {
            recipeManager.unregisterRecipes();
        }
        getLogger().info("EnchantBooks disabled");
    }

    // Getters
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public EnchantBooksConfig getEnchantBooksConfig() {
        return config;
    }

    public EnchantmentManager getEnchantmentManager() {
        return enchantmentManager;
    }

    public AnvilManager getAnvilManager() {
        return anvilManager;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public DynamicEffectListener getDynamicEffectListener() {
        return dynamicEffectListener;
    }

    /**
     * Reloads all XML enchantments from the enchantments directory.
     */
    public void reloadXmlEnchantments() {
        // Clearing first means enchantments whose files were deleted are gone after the reload.
        enchantmentManager.clearEnchantments();
        loadXmlEnchantments();
        // The guard covers a call made before onEnable created the listener.
        if (dynamicEffectListener != null) {
            dynamicEffectListener.rebuildTriggerMap();
        }
        getLogger().info("XML enchantments reloaded");
    }

    /**
     * Loads XML enchantments from the enchantments directory.
     */
    private void loadXmlEnchantments() {
        File enchantmentsDir = new File(getDataFolder(), "enchantments");
        if (!enchantmentsDir.exists()) {
            // Bundled files are copied only when the directory is missing, so an existing
            // directory, even an empty one, receives none of them.
            enchantmentsDir.mkdirs();
            // Copy bundled enchantment XMLs to the directory
            copyBundledEnchantment("bloodlust.xml", enchantmentsDir);
            copyBundledEnchantment("swift-edge.xml", enchantmentsDir);
            copyBundledEnchantment("veinminer.xml", enchantmentsDir);
            copyBundledEnchantment("timber.xml", enchantmentsDir);
            copyBundledEnchantment("lifesteal.xml", enchantmentsDir);
            copyBundledEnchantment("frostbite.xml", enchantmentsDir);
        }

        // Every enchantment the loader returns is registered, and the logged count is the size of
        // that list.
        List<XmlEnchantment> enchantments = xmlLoader.loadFromDirectory(enchantmentsDir);
        for (XmlEnchantment enchantment : enchantments) {
            enchantmentManager.registerEnchantment(enchantment);
        }
        getLogger().info("Loaded " + enchantments.size() + " XML enchantments");
    }

    /**
     * Copies a bundled enchantment XML from resources to the enchantments directory.
     */
    private void copyBundledEnchantment(String filename, File targetDir) {
        // A resource that is not bundled gives a null stream and is skipped without logging.
        // Files.copy with no options throws when the target already exists, and that exception is
        // caught and logged as a warning.
        try (InputStream is = getResource("enchantments/" + filename)) {
            if (is != null) {
                File targetFile = new File(targetDir, filename);
                Files.copy(is, targetFile.toPath());
                getLogger().info("Copied bundled enchantment: " + filename);
            }
        } catch (IOException e) {
            getLogger().warning("Failed to copy bundled enchantment: " + filename);
        }
    }
}
