package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.w3c.dom.Element;

/**
 * Condition that checks if the event has not been cancelled by other plugins.
 */
public class EventNotCancelledCondition implements Condition {

    @Override
    public String getId() {
        return "event-not-cancelled";
    }

    @Override
    public void configure(Element config) {
        // No configuration needed
    }

    @Override
    public boolean test(ExecutionContext context) {
        Event event = context.getEvent();

        // Check if the event implements Cancellable
        if (event instanceof Cancellable) {
            // Reflects the cancelled flag only as it stands when this condition is evaluated.
            return !((Cancellable) event).isCancelled();
        }

        // If not cancellable, allow (fail-open)
        return true;
    }
}
