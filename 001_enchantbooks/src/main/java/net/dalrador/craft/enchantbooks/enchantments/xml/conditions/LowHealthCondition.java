package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Player;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Condition that checks if the player is below a certain health percentage.
 * Evaluates the player's CURRENT health at trigger time (not stored from config load).
 */
public class LowHealthCondition implements Condition {
    private double thresholdPercent = 20.0;

    @Override
    public String getId() {
        return "low-health";
    }

    @Override
    public void configure(Element config) {
        // Only the first threshold-percent element is read. A value that fails to parse resets the
        // threshold to 20.
        NodeList thresholdNodes = config.getElementsByTagName("threshold-percent");
        if (thresholdNodes.getLength() > 0) {
            try {
                this.thresholdPercent = Double.parseDouble(thresholdNodes.item(0).getTextContent().trim());
            } catch (NumberFormatException e) {
                this.thresholdPercent = 20.0; // Default
            }
        }
    }

    @Override
    public boolean test(ExecutionContext context) {
        Player player = context.getPlayer();
        if (player == null) return false;

        // Get the player's CURRENT health at trigger time
        double maxHealth = player.getAttribute(Attribute.MAX_HEALTH).getValue();
        double currentHealth = player.getHealth();

        // Calculate health percentage
        double healthPercent = (currentHealth / maxHealth) * 100.0;

        // Return true if health is below threshold
        return healthPercent < thresholdPercent;
    }
}
