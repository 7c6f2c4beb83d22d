// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.block.Block;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** The in-memory server: plug-ins, players, one world, commands, events, recipes and a ticking scheduler. */
public final class StandinServer implements Server {
    private record CommandEntry(PluginCommand command, List<String> aliases, String permission,
                                String permissionMessage, String usage) {
    }

    private record PermissionInfo(String defaultValue, Map<String, Boolean> children) {
    }

    /** Vault and PlaceholderAPI: plug-ins with no code of their own. */
    static final class BuiltinPlugin extends JavaPlugin {
    }

    private final File root;
    private final Thread mainThread = Thread.currentThread();
    private final Logger logger;
    private volatile boolean echo;
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinServices services = new StandinServices();
    private final StandinConsole console = new StandinConsole(this);
    private final StandinWorld world = new StandinWorld(this);
    private final Map<Plugin, PluginContext> contexts = new ConcurrentHashMap<>();
    private final Map<UUID, StandinPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, PermissionInfo> permissions = new ConcurrentHashMap<>();
    private final Map<String, CommandEntry> commands = new ConcurrentHashMap<>();
    private final List<CommandEntry> commandList = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<NamespacedKey, Recipe> recipes = Collections.synchronizedMap(new LinkedHashMap<>());
    private StandinEconomy economy;

    private StandinServer(File root) {
        this.root = root;
        this.logger = newLogger("Server");
    }

    public static StandinServer start(File root) {
        return start(root, true, true);
    }

    /** A new server, the current one for Bukkit; the calling thread becomes its main thread. */
    public static StandinServer start(File root, boolean vault, boolean placeholderApi) {
        StandinServer server = new StandinServer(root);
        Bukkit.setServer(server);
        PlaceholderAPI.clear();
        server.keepMetricsLocal();
        if (vault) {
            server.economy = new StandinEconomy();
            Plugin plugin = server.builtin("Vault");
            server.services.register(Economy.class, server.economy, plugin);
        }
        if (placeholderApi) {
            server.builtin("PlaceholderAPI");
        }
        return server;
    }

    /** Runs may contact no outside address: bStats (real, in GLottery) finds its config switched off. */
    private void keepMetricsLocal() {
        File config = new File(root, "plugins/bStats/config.yml");
        if (!config.exists()) {
            try {
                java.nio.file.Files.createDirectories(config.getParentFile().toPath());
                java.nio.file.Files.writeString(config.toPath(), "enabled: false\n");
            } catch (IOException e) {
                logger.warning("Could not write " + config + ": " + e);
            }
        }
    }

    private Plugin builtin(String name) {
        String yml = "name: " + name + "\nversion: standin\nmain: " + BuiltinPlugin.class.getName() + "\n";
        Plugin plugin = load(yml, getClass().getClassLoader());
        enablePlugin(plugin);
        return plugin;
    }

    // ---- output

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    void echo(String line) {
        if (echo) {
            System.out.println(line);
        }
    }

    Logger newLogger(String name) {
        Logger log = new Logger(name, null) {
        };
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                String message = formatter.formatMessage(record);
                String line = record.getLevel() == Level.INFO ? "[" + name + "] " + message
                        : "[" + name + "] " + record.getLevel() + ": " + message;
                if (echo) {
                    System.out.println(line);
                    if (record.getThrown() != null) {
                        record.getThrown().printStackTrace(System.out);
                    }
                } else if (record.getThrown() != null && record.getLevel().intValue() >= Level.SEVERE.intValue()) {
                    System.err.println(line);
                    record.getThrown().printStackTrace();
                }
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    // ---- plug-ins

    /** Loads the plug-in whose plugin.yml the loader holds; its classes and resources come through that loader. */
    public Plugin loadPlugin(ClassLoader loader) {
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on " + loader);
        }
        return load(read(yml), loader);
    }

    /** Loads a plug-in jar in a class loader of its own. */
    public Plugin loadPlugin(File jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException("No plugin.yml in " + jar);
            }
            return load(read(yml), loader);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + jar, e);
        }
    }

    private static String read(URL url) {
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + url, e);
        }
    }

    private Plugin load(String yml, ClassLoader loader) {
        PluginDescriptionFile description = new PluginDescriptionFile(new StringReader(yml));
        String name = description.getName();
        if (pluginManager.getPlugin(name) != null) {
            throw new IllegalArgumentException("A plug-in named " + name + " is already loaded");
        }
        PluginContext context = new PluginContext(this, description, new File(root, "plugins/" + name), loader);
        Plugin plugin;
        PluginContext.offer(context);
        try {
            Class<?> main = Class.forName(description.getMain(), true, loader);
            plugin = (Plugin) main.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalArgumentException("Cannot load main class " + description.getMain() + " of " + name, e);
        } finally {
            PluginContext.take();
        }
        contexts.put(plugin, context);
        pluginManager.add(plugin);
        Map<?, ?> map = new Yaml().load(yml);
        if (map.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((label, value) -> addCommand(plugin, label.toString(), value instanceof Map<?, ?> m ? m : Map.of()));
        }
        if (map.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((perm, value) -> addPermission(perm.toString(), value instanceof Map<?, ?> m ? m : Map.of()));
        }
        if (!(plugin instanceof BuiltinPlugin)) {
            plugin.getLogger().info("Loading " + name + " v" + description.getVersion());
        }
        return plugin;
    }

    private void addCommand(Plugin plugin, String label, Map<?, ?> props) {
        List<String> aliases = new ArrayList<>();
        Object declared = props.get("aliases");
        if (declared instanceof List<?> list) {
            list.forEach(a -> aliases.add(a.toString()));
        } else if (declared != null) {
            aliases.add(declared.toString());
        }
        CommandEntry entry = new CommandEntry(new PluginCommand(label, plugin), aliases, string(props.get("permission")),
                string(props.get("permission-message")), string(props.get("usage")));
        commandList.add(entry);
        commands.putIfAbsent(label.toLowerCase(Locale.ROOT), entry);
        for (String alias : aliases) {
            commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), entry);
        }
    }

    private void addPermission(String name, Map<?, ?> props) {
        Map<String, Boolean> children = new LinkedHashMap<>();
        if (props.get("children") instanceof Map<?, ?> map) {
            map.forEach((child, value) -> children.put(child.toString().toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(value)));
        }
        Object def = props.get("default");
        permissions.putIfAbsent(name.toLowerCase(Locale.ROOT),
                new PermissionInfo(def == null ? "op" : def.toString().toLowerCase(Locale.ROOT), children));
    }

    private static String string(Object value) {
        return value == null ? null : value.toString();
    }

    /** The command of this plug-in declared under that name or alias (JavaPlugin.getCommand). */
    public PluginCommand getPluginCommand(Plugin plugin, String name) {
        for (CommandEntry entry : commandList) {
            if (entry.command.getPlugin() == plugin && entry.command.getName().equalsIgnoreCase(name)) {
                return entry.command;
            }
        }
        for (CommandEntry entry : commandList) {
            if (entry.command.getPlugin() == plugin && entry.aliases.stream().anyMatch(name::equalsIgnoreCase)) {
                return entry.command;
            }
        }
        return null;
    }

    /** Calls onEnable; when it throws, the error is logged and the plug-in is disabled again. */
    public void enablePlugin(Plugin plugin) {
        PluginContext context = contexts.get(plugin);
        if (context.isEnabled()) {
            return;
        }
        if (!(plugin instanceof BuiltinPlugin)) {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        }
        context.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " v"
                    + plugin.getDescription().getVersion() + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        PluginContext context = contexts.get(plugin);
        if (!context.isEnabled()) {
            return;
        }
        if (!(plugin instanceof BuiltinPlugin)) {
            plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        }
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        context.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
        services.unregisterAll(plugin);
    }

    /** Disables the plug-ins in reverse order, stops the scheduler and clears Bukkit's server. */
    public void stop() {
        List<Plugin> all = pluginManager.plugins();
        Collections.reverse(all);
        all.forEach(this::disablePlugin);
        scheduler.shutdown();
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }

    public void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    // ---- ticks

    public void tick() {
        scheduler.tick();
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            scheduler.tick();
        }
    }

    // ---- players

    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player comes online (a new object each time, same UUID for the same name) and PlayerJoinEvent fires. */
    public StandinPlayer join(String name) {
        UUID id = offlineUuid(name);
        StandinPlayer existing = online.get(id);
        if (existing != null) {
            return existing;
        }
        StandinPlayer player = new StandinPlayer(this, name, id, new Location(world, 0.5, 64, 0.5));
        knownNames.put(id, name);
        online.put(id, player);
        world.add(player);
        logger.info(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent fires and the player goes offline; he stays known as an OfflinePlayer. */
    public void quit(Player player) {
        if (online.get(player.getUniqueId()) != player) {
            return;
        }
        callEvent(new PlayerQuitEvent(player));
        online.remove(player.getUniqueId());
        world.remove(player);
        ((StandinPlayer) player).removed = true;
        logger.info(player.getName() + " left the game");
    }

    boolean isOp(UUID id) {
        return ops.contains(id);
    }

    void setOp(UUID id, boolean op) {
        if (op) {
            ops.add(id);
        } else {
            ops.remove(id);
        }
    }

    /** As Bukkit: explicit grants and the children of granted permissions first, then the declared default. */
    boolean hasPermission(String permission, boolean op, Map<String, Boolean> explicit) {
        String name = permission.toLowerCase(Locale.ROOT);
        Map<String, Boolean> effective = new HashMap<>();
        permissions.forEach((perm, info) -> {
            if (defaultValue(info, op)) {
                effective.put(perm, true);
                addChildren(perm, true, effective, 0);
            }
        });
        explicit.forEach((perm, value) -> {
            effective.put(perm, value);
            addChildren(perm, value, effective, 0);
        });
        Boolean value = effective.get(name);
        if (value != null) {
            return value;
        }
        PermissionInfo info = permissions.get(name);
        return info == null ? op : defaultValue(info, op);
    }

    private void addChildren(String perm, boolean value, Map<String, Boolean> effective, int depth) {
        PermissionInfo info = permissions.get(perm);
        if (info == null || depth > 32) {
            return;
        }
        info.children.forEach((child, childValue) -> {
            boolean v = childValue == value;
            effective.put(child, v);
            addChildren(child, v, effective, depth + 1);
        });
    }

    private static boolean defaultValue(PermissionInfo info, boolean op) {
        return switch (info.defaultValue) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop", "!operator", "not operator" -> !op;
            default -> op;
        };
    }

    // ---- commands

    /** Runs a command line (leading '/' allowed) as the sender would type it. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0];
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        CommandEntry entry = commands.get(label.toLowerCase(Locale.ROOT));
        if (entry == null || label.isEmpty()) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        if (!permitted(sender, entry, true)) {
            return true;
        }
        PluginCommand command = entry.command;
        Plugin plugin = command.getPlugin();
        CommandExecutor executor = command.getExecutor();
        boolean done;
        try {
            if (!plugin.isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                        + plugin.getName() + " - plugin is disabled.");
            }
            done = executor != null && executor.onCommand(sender, command, label, args);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + line + "' in plugin " + plugin.getName(), t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
        if (!done && entry.usage != null && !entry.usage.isEmpty()) {
            for (String usageLine : entry.usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(usageLine);
            }
        }
        return true;
    }

    private static boolean permitted(CommandSender sender, CommandEntry entry, boolean tell) {
        if (entry.permission == null || entry.permission.isEmpty() || sender.hasPermission(entry.permission)) {
            return true;
        }
        if (tell) {
            String message = entry.permissionMessage == null
                    ? "I'm sorry, but you do not have permission to perform this command."
                    : entry.permissionMessage.replace("<permission>", entry.permission);
            if (!message.isEmpty()) {
                for (String line : message.split("\n")) {
                    sender.sendMessage(line);
                }
            }
        }
        return false;
    }

    /** What the command's tab completer offers for the last argument of the line. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        CommandEntry entry = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (entry == null || parts.length < 2 || !permitted(sender, entry, false)) {
            return List.of();
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = entry.command;
        TabCompleter completer = command.getTabCompleter();
        if (completer == null && command.getExecutor() instanceof TabCompleter executorCompleter) {
            completer = executorCompleter;
        }
        List<String> result = completer == null ? null : completer.onTabComplete(sender, command, parts[0], args);
        if (result != null) {
            return result;
        }
        String last = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player p : getOnlinePlayers()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                names.add(p.getName());
            }
        }
        return names;
    }

    @Override
    public StandinConsole getConsoleSender() {
        return console;
    }

    // ---- world, blocks, entities

    public StandinWorld getWorld() {
        return world;
    }

    public Block getBlockAt(int x, int y, int z) {
        return world.getBlockAt(x, y, z);
    }

    public StandinLivingEntity spawnLiving(EntityType type, double x, double y, double z) {
        return world.spawnLiving(type, x, y, z);
    }

    /** Fires BlockBreakEvent; when nobody cancels it the block becomes air. */
    public boolean breakBlock(Player player, Block block) {
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        block.setType(Material.AIR);
        return true;
    }

    public StandinEconomy economy() {
        return economy;
    }

    // ---- recipes, crafting, anvil

    @Override
    public boolean addRecipe(Recipe recipe) {
        if (!(recipe instanceof Keyed keyed)) {
            throw new IllegalArgumentException("Only keyed recipes can be added");
        }
        synchronized (recipes) {
            if (recipes.containsKey(keyed.getKey())) {
                throw new IllegalStateException("Duplicate recipe ignored with ID " + keyed.getKey());
            }
            recipes.put(keyed.getKey(), recipe);
        }
        return true;
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        return recipes.remove(key) != null;
    }

    @Override
    public Recipe getRecipe(NamespacedKey key) {
        return recipes.get(key);
    }

    /**
     * The 3x3 crafting grid (row-major, null for empty): finds the shaped recipe it matches, fires CraftItemEvent,
     * and unless cancelled uses up one of each ingredient and gives the player the result, which it returns.
     */
    public ItemStack craft(Player player, ItemStack[] matrix) {
        List<Recipe> all;
        synchronized (recipes) {
            all = new ArrayList<>(recipes.values());
        }
        for (Recipe recipe : all) {
            if (recipe instanceof ShapedRecipe shaped && matches(shaped, matrix)) {
                CraftItemEvent event = new CraftItemEvent(recipe, player);
                callEvent(event);
                if (event.isCancelled()) {
                    return null;
                }
                for (int i = 0; i < matrix.length; i++) {
                    if (matrix[i] != null && !matrix[i].getType().isAir()) {
                        matrix[i].setAmount(matrix[i].getAmount() - 1);
                        if (matrix[i].getAmount() <= 0) {
                            matrix[i] = null;
                        }
                    }
                }
                ItemStack result = recipe.getResult();
                player.getInventory().addItem(result.clone());
                return result;
            }
        }
        return null;
    }

    private static boolean matches(ShapedRecipe recipe, ItemStack[] matrix) {
        String[] shape = recipe.getShape();
        Map<Character, ItemStack> ingredients = recipe.getIngredientMap();
        int height = shape.length;
        int width = shape[0].length();
        // Only the recipe's shape as written is tried, at each offset where it fits in the 3x3
        // grid. The game also accepts a shaped recipe laid out as its left-right mirror, so
        // mirrored layouts never match here.
        for (int top = 0; top + height <= 3; top++) {
            for (int left = 0; left + width <= 3; left++) {
                if (matchesAt(shape, ingredients, matrix, top, left)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesAt(String[] shape, Map<Character, ItemStack> ingredients, ItemStack[] matrix,
                                     int top, int left) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                ItemStack cell = matrix[row * 3 + col];
                Material have = cell == null || cell.getType().isAir() ? null : cell.getType();
                int r = row - top;
                int c = col - left;
                ItemStack wanted = r >= 0 && r < shape.length && c >= 0 && c < shape[r].length()
                        ? ingredients.get(shape[r].charAt(c)) : null;
                if ((wanted == null ? null : wanted.getType()) != have) {
                    return false;
                }
            }
        }
        return true;
    }

    public StandinAnvil newAnvil() {
        return new StandinAnvil();
    }

    /** Fires PrepareAnvilEvent for the inputs in slots 0 and 1; its result goes to slot 2 and is returned. */
    public ItemStack prepareAnvil(Player player, AnvilInventory anvil) {
        PrepareAnvilEvent event = new PrepareAnvilEvent(anvil, null);
        callEvent(event);
        anvil.setItem(2, event.getResult());
        return event.getResult();
    }

    /**
     * The player takes the anvil's result: fires InventoryClickEvent on slot 2; unless cancelled, moves the result
     * to the player's inventory, uses up the inputs and takes the repair cost from his level.
     */
    public boolean takeAnvilResult(Player player, AnvilInventory anvil) {
        InventoryClickEvent event = new InventoryClickEvent(player, anvil, 2);
        callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        ItemStack result = anvil.getItem(2);
        if (result == null || result.getType().isAir()) {
            return false;
        }
        player.getInventory().addItem(result.clone());
        anvil.setItem(0, null);
        anvil.setItem(1, null);
        anvil.setItem(2, null);
        player.setLevel(Math.max(0, player.getLevel() - anvil.getRepairCost()));
        return true;
    }

    // ---- Server

    @Override
    public String getName() {
        // A fixed name, where a real server reports the name of its own implementation.
        return "Standin";
    }

    @Override
    public String getVersion() {
        // A fixed string, where a real server builds this text from its own build and game
        // version.
        return "standin (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false, where a real server reports the online-mode setting from its properties.
        // offlineUuid and getOfflinePlayer(String) match this, since both derive ids the
        // offline-mode way.
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** The player of that exact name, else the online player whose name starts with it most closely. */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || player.getName().length() < found.getName().length())) {
                found = player;
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandinOfflinePlayer(this, id, knownNames.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        return player != null ? player : new StandinOfflinePlayer(this, offlineUuid(name), name);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public org.bukkit.scheduler.BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public org.bukkit.plugin.PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public org.bukkit.plugin.ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public int broadcastMessage(String message) {
        // Every online player gets the message without any permission check, whereas Bukkit's
        // broadcastMessage reaches only senders that hold the bukkit.broadcast.user permission.
        // The count returned adds one for the console.
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return players.size() + 1;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }
}
