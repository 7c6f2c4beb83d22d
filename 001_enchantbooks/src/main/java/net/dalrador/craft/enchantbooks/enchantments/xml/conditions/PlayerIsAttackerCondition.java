package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.w3c.dom.Element;

/**
 * Condition that checks if the player is the attacker (damager).
 * Used by enchantments responding to EntityDamageByEntityEvent.
 */
public class PlayerIsAttackerCondition implements Condition {

    @Override
    public String getId() {
        return "player-is-attacker";
    }

    @Override
    public void configure(Element config) {
        // No configuration needed
    }

    @Override
    public boolean test(ExecutionContext context) {
        EntityDamageByEntityEvent event = context.getEvent(EntityDamageByEntityEvent.class);
        if (event == null) return false;

        // Only the direct damager is compared. For a projectile hit the damager is the projectile
        // entity, so this fails.
        return context.getPlayer().equals(event.getDamager());
    }
}
