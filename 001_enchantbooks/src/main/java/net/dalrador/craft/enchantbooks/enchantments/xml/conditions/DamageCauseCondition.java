/*
 * Passes only when the damage event's cause is one of the names given in the config's cause
 * elements. getElementsByTagName also finds cause elements nested at any depth. If no valid name
 * is configured, the check passes for every context.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import java.util.HashSet;
import java.util.Set;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.event.entity.EntityDamageEvent;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Condition that checks if the damage cause matches specific types.
 * Used by enchantments responding to EntityDamageEvent.
 */
public class DamageCauseCondition implements Condition {
    private final Set<EntityDamageEvent.DamageCause> causes = new HashSet<>();

    @Override
    public String getId() {
        return "damage-cause";
    }

    @Override
    public void configure(Element config) {
        NodeList causeNodes = config.getElementsByTagName("cause");
        for (int i = 0; i < causeNodes.getLength(); i++) {
            // Names are trimmed and upper-cased before the enum lookup, so " fall " resolves to
            // FALL. An unknown name makes valueOf throw IllegalArgumentException and is skipped.
            String causeName = causeNodes.item(i).getTextContent().trim().toUpperCase();
            try {
                EntityDamageEvent.DamageCause cause = EntityDamageEvent.DamageCause.valueOf(causeName);
                this.causes.add(cause);
            } catch (IllegalArgumentException e) {
                // Silently ignore invalid cause names
            }
        }
    }

    @Override
    public boolean test(ExecutionContext context) {
        // This runs before the event lookup, so an empty set passes even when the context has no
        // damage event, including when every configured name was invalid.
        if (causes.isEmpty()) {
            return true; // No restriction
        }

        EntityDamageEvent event = context.getEvent(EntityDamageEvent.class);
        if (event == null) return false;

        return causes.contains(event.getCause());
    }
}
