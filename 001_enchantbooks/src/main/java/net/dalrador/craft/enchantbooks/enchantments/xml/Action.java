package net.dalrador.craft.enchantbooks.enchantments.xml;

import org.w3c.dom.Element;

/**
 * An action that executes when a trigger condition is met.
 * Actions perform effects like healing, damaging, spawning particles, etc.
 */
public interface Action {

    /**
     * @return The unique identifier for this action type (e.g., "heal", "potion-effect")
     */
    String getId();

    /**
     * Configure this action from the XML element that defines it.
     *
     * @param actionElement The XML element containing action properties
     */
    void configure(Element actionElement);

    /**
     * Execute this action.
     *
     * @param context The execution context containing player, event, level, etc.
     */
    void execute(ExecutionContext context);
}
