package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.dalrador.craft.enchantbooks.enchantments.xml.actions.BehaviorAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.CancelKnockbackAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.HealAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.IgniteAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.PlaySoundAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.PotionEffectAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.SendMessageAction;
import net.dalrador.craft.enchantbooks.enchantments.xml.actions.SpawnParticleAction;

/**
 * Registry for action types. Maps action IDs to their factories.
 */
public class ActionRegistry {

    /**
     * Factories are kept rather than instances, so every create call runs the supplier again; the
     * defaults below build a new object each time, keeping one element's configuration apart from
     * another's.
     */
    private final Map<String, Supplier<Action>> actions = new HashMap<>();
    private BehaviorRegistry behaviorRegistry;

    /**
     * Set the behavior registry for BehaviorAction support.
     */
    public void setBehaviorRegistry(BehaviorRegistry behaviorRegistry) {
        this.behaviorRegistry = behaviorRegistry;
    }

    /**
     * Register an action factory with the given ID.
     *
     * @param id The unique identifier for this action type
     * @param factory A supplier that creates new instances of this action
     */
    public void register(String id, Supplier<Action> factory) {
        // A second registration under the same id replaces the first, so calling this after
        // registerDefaults overrides a default.
        actions.put(id, factory);
    }

    /**
     * Create a new instance of an action by its ID.
     *
     * @param id The action type ID
     * @return A new action instance, or null if the ID is not registered
     */
    public Action create(String id) {
        Supplier<Action> factory = actions.get(id);
        // An unknown id yields null rather than an exception, so callers must check.
        return factory != null ? factory.get() : null;
    }

    /**
     * Check if an action type is registered.
     */
    public boolean has(String id) {
        return actions.containsKey(id);
    }

    /**
     * Register all default actions.
     * BehaviorAction instances use the behavior registry set at creation time.
     */
    public void registerDefaults() {
        register("heal", HealAction::new);
        register("potion-effect", PotionEffectAction::new);
        register("spawn-particle", SpawnParticleAction::new);
        register("play-sound", PlaySoundAction::new);
        register("send-message", SendMessageAction::new);
        register("ignite", IgniteAction::new);
        register("cancel-knockback", CancelKnockbackAction::new);
        // The lambda reads behaviorRegistry when each action is created, not now, so
        // setBehaviorRegistry may follow registerDefaults; if it never runs, BehaviorAction
        // receives null.
        register("behavior", () -> new BehaviorAction(behaviorRegistry));
    }
}
