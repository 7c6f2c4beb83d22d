package net.dalrador.craft.enchantbooks.enchantments.xml;

import org.w3c.dom.Element;

/**
 * A condition that must be met for branches to execute.
 * Conditions evaluate runtime state (player role, held item, etc.)
 */
public interface Condition {

    /**
     * @return The unique identifier for this condition type (e.g., "player-is-killer")
     */
    String getId();

    /**
     * Configure this condition from the XML element that defines it.
     *
     * @param conditionElement The XML element containing condition properties
     */
    void configure(Element conditionElement);

    /**
     * Test whether this condition is satisfied.
     *
     * @param context The execution context containing player, event, level, etc.
     * @return true if the condition is met, false otherwise
     */
    boolean test(ExecutionContext context);
}
