package net.dalrador.craft.enchantbooks.enchantments.xml;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/**
 * Context passed to conditions and actions during enchantment execution.
 * Contains all runtime information about the trigger event and player state.
 */
public class ExecutionContext {

    private final Player player;
    private final Event event;
    private final int level;
    private final ItemStack enchantedItem;
    private final Map<String, Object> variables;
    private final Plugin plugin;

    /**
     * Level is stored as given and not checked; calculateScaled assumes level 1 means base.
     */
    public ExecutionContext(Player player, Event event, int level, ItemStack enchantedItem, Plugin plugin) {
        this.player = player;
        this.event = event;
        this.level = level;
        this.enchantedItem = enchantedItem;
        // Every context starts with empty variables, so data passed through set/get is seen only
        // by the actions handed this same context.
        this.variables = new HashMap<>();
        this.plugin = plugin;
    }

    /**
     * @return The player who triggered the event (attacker, killer, etc.)
     */
    public Player getPlayer() {
        return player;
    }

    /**
     * @return The original event that triggered this enchantment
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Get the event cast to a specific type.
     *
     * @param eventClass The expected event class
     * @param <T> The event type
     * @return The event cast to the specified type, or null if not an instance
     */
    @SuppressWarnings("unchecked")
    public <T extends Event> T getEvent(Class<T> eventClass) {
        // isInstance is false for a null event, so a null event always yields null here.
        if (eventClass.isInstance(event)) {
            return (T) event;
        }
        return null;
    }

    /**
     * @return The enchantment level (for scaled effects)
     */
    public int getLevel() {
        return level;
    }

    /**
     * @return The item that has the enchantment
     */
    public ItemStack getEnchantedItem() {
        return enchantedItem;
    }

    /**
     * Store a custom variable in the context (for action-to-action data sharing).
     *
     * @param key Variable name
     * @param value Variable value
     */
    public void set(String key, Object value) {
        variables.put(key, value);
    }

    /**
     * Retrieve a custom variable from the context.
     *
     * @param key Variable name
     * @return Variable value, or null if not found
     */
    public Object get(String key) {
        return variables.get(key);
    }

    /**
     * Retrieve a typed variable from the context.
     *
     * @param key Variable name
     * @param type Expected type
     * @param <T> The type
     * @return Variable value cast to type, or null if not found or wrong type
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> type) {
        Object value = variables.get(key);
        // A missing key, a stored null and a value of another type all return null, never a
        // ClassCastException.
        if (type.isInstance(value)) {
            return (T) value;
        }
        return null;
    }

    /**
     * Calculate a scaled value based on enchantment level.
     *
     * @param base The base value at level 1
     * @param perLevel Bonus per level (added above level 1)
     * @param max Maximum allowed value (optional, null for no cap)
     * @return The calculated scaled value
     */
    public double calculateScaled(double base, double perLevel, Double max) {
        // Example: base 5, perLevel 2, level 3 gives 9; with max 8 it gives 8. Max caps only from
        // above, and a level below 1 drops under base.
        double value = base + (perLevel * (level - 1));
        if (max != null) {
            value = Math.min(value, max);
        }
        return value;
    }

    /**
     * Calculate a scaled integer value based on enchantment level.
     */
    public int calculateScaledInt(double base, double perLevel, Double max) {
        // The cast truncates toward zero: 2.9 becomes 2 and -1.5 becomes -1.
        return (int) calculateScaled(base, perLevel, max);
    }

    /**
     * @return The victim entity (for EntityDamageByEntityEvent and EntityDeathEvent), or null if not applicable
     */
    public LivingEntity getVictim() {
        if (event instanceof EntityDamageByEntityEvent damageEvent) {
            Entity entity = damageEvent.getEntity();
            // The damaged entity need not be living; anything else falls through to null.
            if (entity instanceof LivingEntity living) {
                return living;
            }
        } else if (event instanceof EntityDeathEvent deathEvent) {
            return deathEvent.getEntity();
        }
        return null;
    }

    /**
     * @return The plugin instance (for scheduling delayed tasks, etc.)
     */
    public Plugin getPlugin() {
        return plugin;
    }
}
