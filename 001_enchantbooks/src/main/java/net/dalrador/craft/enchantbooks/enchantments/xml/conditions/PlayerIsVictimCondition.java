package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.w3c.dom.Element;

/**
 * Condition that checks if the player is the victim (being damaged).
 * Used by enchantments responding to EntityDamageByEntityEvent.
 */
public class PlayerIsVictimCondition implements Condition {

    @Override
    public String getId() {
        return "player-is-victim";
    }

    @Override
    public void configure(Element config) {
        // No configuration needed
    }

    @Override
    public boolean test(ExecutionContext context) {
        EntityDamageByEntityEvent event = context.getEvent(EntityDamageByEntityEvent.class);
        if (event == null) return false;

        // Checks that the damaged entity is a player before comparing it with the context player.
        return event.getEntity() instanceof Player && context.getPlayer().equals(event.getEntity());
    }
}
