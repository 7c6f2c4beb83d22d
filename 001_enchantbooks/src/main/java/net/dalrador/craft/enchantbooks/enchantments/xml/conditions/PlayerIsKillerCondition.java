package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.event.entity.EntityDeathEvent;
import org.w3c.dom.Element;

/**
 * Condition that checks if the player was the killer.
 * Used by enchantments responding to EntityDeathEvent.
 */
public class PlayerIsKillerCondition implements Condition {

    @Override
    public String getId() {
        return "player-is-killer";
    }

    @Override
    public void configure(Element config) {
        // No configuration needed
    }

    @Override
    public boolean test(ExecutionContext context) {
        EntityDeathEvent event = context.getEvent(EntityDeathEvent.class);
        if (event == null) return false;

        // getKiller is null when no player got the kill, and then equals returns false.
        return context.getPlayer().equals(event.getEntity().getKiller());
    }
}
