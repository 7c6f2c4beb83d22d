package net.dalrador.craft.enchantbooks.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A centralized registry for managing NamespacedKey instances.
 * Reduces overhead of creating new keys repeatedly and provides a single point
 * of control for key management.
 *
 * <p>Example usage:</p>
 * <pre>{@code
 * NamespacedKeyRegistry registry = new NamespacedKeyRegistry(plugin);
 * NamespacedKey enchantKey = registry.register("enchant_book");
 * NamespacedKey retrieved = registry.get("enchant_book");
 * }</pre>
 */
public class NamespacedKeyRegistry {

    private final JavaPlugin plugin;
    /**
     * Keyed by the raw name given to register. Nothing here removes an entry, so a name keeps the
     * same key for the life of the registry.
     */
    private final Map<String, NamespacedKey> keys = new HashMap<>();

    /**
     * Creates a new NamespacedKeyRegistry for the specified plugin.
     *
     * @param plugin the plugin instance for creating NamespacedKeys
     */
    public NamespacedKeyRegistry(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Registers and returns a new NamespacedKey with the given name.
     * If a key with this name already exists, throws IllegalArgumentException.
     *
     * @param name the name for the key
     * @return the created NamespacedKey
     * @throws IllegalArgumentException if a key with this name already exists
     */
    public NamespacedKey register(String name) {
        // A duplicate name is rejected rather than overwritten, so a key handed out earlier never
        // changes under its holder.
        if (keys.containsKey(name)) {
            throw new IllegalArgumentException("Key '" + name + "' is already registered");
        }
        // The NamespacedKey constructor validates the name. An invalid name throws before anything
        // is stored, so the map never holds a half-registered entry.
        NamespacedKey key = new NamespacedKey(plugin, name);
        keys.put(name, key);
        return key;
    }

    /**
     * Retrieves a previously registered NamespacedKey by name.
     *
     * @param name the key name
     * @return the NamespacedKey, or null if not registered
     */
    public NamespacedKey get(String name) {
        return keys.get(name);
    }

    /**
     * Gets an immutable view of all registered keys.
     *
     * @return unmodifiable map of key names to NamespacedKeys
     */
    public Map<String, NamespacedKey> getRegisteredKeys() {
        // This is a read-only view over the live map, not a copy. Keys registered later still show
        // up through it.
        return Collections.unmodifiableMap(keys);
    }

    /**
     * Checks if a key with the given name is registered.
     *
     * @param name the key name
     * @return true if registered, false otherwise
     */
    public boolean isRegistered(String name) {
        return keys.containsKey(name);
    }

    /**
     * Gets the total number of registered keys.
     *
     * @return count of registered keys
     */
    public int size() {
        return keys.size();
    }
}
