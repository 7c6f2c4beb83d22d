package net.dalrador.craft.enchantbooks.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalrador.craft.enchantbooks.enchantments.Enchantment;
import net.dalrador.craft.enchantbooks.enchantments.XmlEnchantment;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.XmlTrigger;
import net.dalrador.craft.enchantbooks.managers.EnchantmentManager;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Dispatches events to XML-based enchantment triggers.
 *
 * Uses the Event Bus Pattern:
 * 1. Has ONE listener for ALL event types (no per-enchantment handlers)
 * 2. All enchantment effects defined in XML trigger conditions/actions
 * 3. Trigger map is built from enchantment XMLs (maps Event Class -> Trigger)
 *
 * Performance:
 * - Uses precomputed trigger map for O(1) lookup by event type
 * - Only processes triggers matching the current event
 */
public class DynamicEffectListener implements Listener {

    private final EnchantmentManager enchantmentManager;
    private final Plugin plugin;

    // Map of Event class -> List of (enchantment, trigger) pairs that respond to it
    private final Map<Class<? extends Event>, List<TriggerBinding>> triggerMap = new HashMap<>();

    /**
     * Represents an enchantment's trigger for a specific event type.
     */
    private static class TriggerBinding {
        final XmlEnchantment enchantment;
        final XmlTrigger trigger;

        TriggerBinding(XmlEnchantment enchantment, XmlTrigger trigger) {
            this.enchantment = enchantment;
            this.trigger = trigger;
        }
    }

    public DynamicEffectListener(EnchantmentManager enchantmentManager, Plugin plugin) {
        this.enchantmentManager = enchantmentManager;
        this.plugin = plugin;
    }

    /**
     * Rebuilds the trigger map from all registered enchantments.
     * Call this after enchantments are registered or reloaded.
     */
    public void rebuildTriggerMap() {
        // Clearing first makes a rebuild replace the bindings instead of appending to them;
        // otherwise every reload would run each trigger's actions once more. Until the first
        // rebuild the map is empty and no trigger fires.
        triggerMap.clear();

        // Non-XML enchantments are skipped and never receive events from this listener.
        for (Enchantment enchantment : enchantmentManager.getAllEnchantments().values()) {
            if (enchantment instanceof XmlEnchantment xmlEnchantment) {
                for (XmlTrigger trigger : xmlEnchantment.getTriggers()) {
                    Class<? extends Event> eventClass = trigger.getEventClass();
                    // A trigger with no event class is dropped without notice.
                    if (eventClass != null) {
                        // Lookup is by exact class, because the handlers pass a literal class. A
                        // trigger bound to a superclass or subclass of a handled event never
                        // matches.
                        triggerMap.computeIfAbsent(eventClass, k -> new ArrayList<>())
                                .add(new TriggerBinding(xmlEnchantment, trigger));
                    }
                }
            }
        }
    }

    // =========================================================================
    // EVENT HANDLERS - Central Dispatcher
    // =========================================================================

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // Deaths with no player killer are ignored, and only the killer's gear is checked, never
        // the victim's.
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        processEvent(event, EntityDeathEvent.class, killer);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        processEvent(event, BlockBreakEvent.class, event.getPlayer());
    }

    /**
     * One event can be processed twice. When a player hits a player, the attacker's and the
     * victim's gear are each checked, and the same trigger can run once per side.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Process for attacker if it's a player
        if (event.getDamager() instanceof Player attacker) {
            processEvent(event, EntityDamageByEntityEvent.class, attacker);
        }
        // Process for victim if it's a player
        if (event.getEntity() instanceof Player victim) {
            processEvent(event, EntityDamageByEntityEvent.class, victim);
        }
    }

    /**
     * Generic event processor.
     * Finds all triggers registered for this event type and executes matching ones.
     */
    private void processEvent(Event event, Class<? extends Event> eventClass, Player player) {
        // Returns before touching the inventory when nothing is bound to this event type.
        List<TriggerBinding> bindings = triggerMap.get(eventClass);
        if (bindings == null || bindings.isEmpty()) {
            return;
        }

        // Get items to check for enchantments
        PlayerInventory inv = player.getInventory();
        List<ItemStack> itemsToCheck = new ArrayList<>();

        // The hands are added without a null check; null and air stacks are filtered in the loop
        // below.
        itemsToCheck.add(inv.getItemInMainHand());
        itemsToCheck.add(inv.getItemInOffHand());
        // Order is main hand, off hand, helmet, chestplate, leggings, boots. The first item in
        // this order whose conditions pass is the one that acts.
        if (inv.getHelmet() != null) itemsToCheck.add(inv.getHelmet());
        if (inv.getChestplate() != null) itemsToCheck.add(inv.getChestplate());
        if (inv.getLeggings() != null) itemsToCheck.add(inv.getLeggings());
        if (inv.getBoots() != null) itemsToCheck.add(inv.getBoots());

        // Process each binding
        for (TriggerBinding binding : bindings) {
            XmlEnchantment enchantment = binding.enchantment;
            XmlTrigger trigger = binding.trigger;

            // Find item with this enchantment
            for (ItemStack item : itemsToCheck) {
                if (item == null || item.getType().isAir()) continue;

                // The level comes from the item's own persistent data, so each item is tested with
                // its own level.
                int level = enchantmentManager.getEnchantmentLevel(item, enchantment.getKey());
                if (level <= 0) continue;

                // Create execution context
                ExecutionContext context = new ExecutionContext(
                        player,
                        event,
                        level,
                        item,
                        plugin
                );

                // Test trigger conditions
                if (trigger.testConditions(context)) {
                    // Execute trigger actions
                    trigger.executeActions(context);
                    // A binding fires at most once per event per player. If conditions fail for
                    // one item, the next item carrying the enchantment is tried.
                    break; // Only execute once per event per binding
                }
            }
        }
    }
}
