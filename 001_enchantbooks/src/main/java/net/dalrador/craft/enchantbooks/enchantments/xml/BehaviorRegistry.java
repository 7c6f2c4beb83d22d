package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.dalrador.craft.enchantbooks.enchantments.xml.behaviors.BfsMineVeinBehavior;

/**
 * Registry for behavior types. Maps behavior IDs to their factories.
 */
public class BehaviorRegistry {

    private final Map<String, Supplier<Behavior>> behaviors = new HashMap<>();

    /**
     * Register a behavior factory with the given ID.
     *
     * @param id The unique identifier for this behavior type
     * @param factory A supplier that creates new instances of this behavior
     */
    public void register(String id, Supplier<Behavior> factory) {
        // Replaces any earlier factory with the same id, so this can override a default after
        // registerDefaults.
        behaviors.put(id, factory);
    }

    /**
     * Create a new instance of a behavior by its ID.
     *
     * @param id The behavior type ID
     * @return A new behavior instance, or null if the ID is not registered
     */
    public Behavior create(String id) {
        Supplier<Behavior> factory = behaviors.get(id);
        // Each call runs the supplier again; an unknown id yields null.
        return factory != null ? factory.get() : null;
    }

    /**
     * Check if a behavior type is registered.
     */
    public boolean has(String id) {
        return behaviors.containsKey(id);
    }

    /**
     * Register all default behaviors.
     */
    public void registerDefaults() {
        register("bfs-mine-vein", BfsMineVeinBehavior::new);
    }
}
