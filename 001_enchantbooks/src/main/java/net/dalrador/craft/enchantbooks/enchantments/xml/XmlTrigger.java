package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;

/**
 * One trigger of an XML enchantment: the event type it answers, the conditions that must all hold
 * and the actions run when they do.
 */
public class XmlTrigger {

    private final Class<? extends Event> eventClass;
    private final List<Condition> conditions = new ArrayList<>();
    private final List<Action> actions = new ArrayList<>();

    public XmlTrigger(Class<? extends Event> eventClass) {
        this.eventClass = eventClass;
    }

    public Class<? extends Event> getEventClass() {
        return eventClass;
    }

    public void addCondition(Condition condition) {
        conditions.add(condition);
    }

    public void addAction(Action action) {
        actions.add(action);
    }

    /**
     * Tests the conditions in the order written and stops at the first that fails, so the ones
     * after it are not tested (a cooldown placed last starts only when all before it passed).
     */
    public boolean testConditions(ExecutionContext context) {
        for (Condition condition : conditions) {
            if (!condition.test(context)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every action in the order written.
     */
    public void executeActions(ExecutionContext context) {
        for (Action action : actions) {
            action.execute(context);
        }
    }
}
