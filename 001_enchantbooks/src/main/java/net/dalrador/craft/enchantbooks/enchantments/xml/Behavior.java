package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * A reusable programmatic behavior that can be called from actions.
 * Behaviors implement complex algorithms like BFS, DFS, flood-fill, etc.
 */
public interface Behavior {

    /**
     * @return The unique identifier for this behavior type (e.g., "bfs-mine-vein")
     */
    String getId();

    /**
     * Configure this behavior from XML defaults.
     *
     * @param behaviorElement The XML element containing behavior configuration
     */
    void configure(Element behaviorElement);

    /**
     * Execute the behavior.
     *
     * @param context The execution context (player, event, enchanted item, etc.)
     * @param params Parameters passed from the enchantment XML (scaled values)
     */
    void execute(ExecutionContext context, Map<String, ScaledValue> params);
}
