package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.BlockMaterialInListCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.CooldownCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.DamageCauseCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.EventNotCancelledCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.HoldingEnchantedItemCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.LowHealthCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.PlayerIsAttackerCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.PlayerIsKillerCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.PlayerIsVictimCondition;
import net.dalrador.craft.enchantbooks.enchantments.xml.conditions.WearingEnchantedItemCondition;

/**
 * Registry for condition types. Maps condition IDs to their factories.
 */
public class ConditionRegistry {

    /**
     * Factories rather than instances: each create call runs the supplier, and the defaults below
     * build a new condition each time, so each configured XML element gets its own object.
     */
    private final Map<String, Supplier<Condition>> conditions = new HashMap<>();

    /**
     * Register a condition factory with the given ID.
     *
     * @param id The unique identifier for this condition type
     * @param factory A supplier that creates new instances of this condition
     */
    public void register(String id, Supplier<Condition> factory) {
        // A later registration with the same id replaces the earlier one.
        conditions.put(id, factory);
    }

    /**
     * Create a new instance of a condition by its ID.
     *
     * @param id The condition type ID
     * @return A new condition instance, or null if the ID is not registered
     */
    public Condition create(String id) {
        Supplier<Condition> factory = conditions.get(id);
        // An unknown id yields null, so callers must check before configuring.
        return factory != null ? factory.get() : null;
    }

    /**
     * Check if a condition type is registered.
     */
    public boolean has(String id) {
        return conditions.containsKey(id);
    }

    /**
     * Register all default conditions.
     */
    public void registerDefaults() {
        // These ids are the exact strings matched against the XML; lookup is case-sensitive, so
        // renaming one stops existing definitions from resolving.
        register("player-is-killer", PlayerIsKillerCondition::new);
        register("player-is-attacker", PlayerIsAttackerCondition::new);
        register("player-is-victim", PlayerIsVictimCondition::new);
        register("holding-enchanted-item", HoldingEnchantedItemCondition::new);
        register("wearing-enchanted-item", WearingEnchantedItemCondition::new);
        register("block-material-in-list", BlockMaterialInListCondition::new);
        register("damage-cause", DamageCauseCondition::new);
        register("event-not-cancelled", EventNotCancelledCondition::new);
        register("cooldown", CooldownCondition::new);
        register("low-health", LowHealthCondition::new);
    }
}
