package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.w3c.dom.Element;

/**
 * Condition that checks if the enchanted item is in the player's hand.
 * Typically used with attack/damage enchantments to ensure the item is being wielded.
 */
public class HoldingEnchantedItemCondition implements Condition {
    /**
     * Upper-cased in configure. Any value other than OFF_HAND or ANY checks the main hand.
     */
    private String slot = "MAIN_HAND"; // MAIN_HAND, OFF_HAND, or ANY

    @Override
    public String getId() {
        return "holding-enchanted-item";
    }

    @Override
    public void configure(Element config) {
        String slotAttr = config.getAttribute("slot");
        if (slotAttr != null && !slotAttr.isEmpty()) {
            this.slot = slotAttr.toUpperCase();
        }
    }

    @Override
    public boolean test(ExecutionContext context) {
        ItemStack itemStack = context.getEnchantedItem();
        // With no enchanted item in the context, the condition fails before the inventory is read.
        if (itemStack == null) return false;

        PlayerInventory inv = context.getPlayer().getInventory();
        ItemStack mainHand = inv.getItemInMainHand();
        ItemStack offHand = inv.getItemInOffHand();

        return switch (slot) {
            case "MAIN_HAND" -> isSameItem(itemStack, mainHand);
            case "OFF_HAND" -> isSameItem(itemStack, offHand);
            case "ANY" -> isSameItem(itemStack, mainHand) || isSameItem(itemStack, offHand);
            default -> isSameItem(itemStack, mainHand); // Default to main hand
        };
    }

    /**
     * isSimilar ignores stack size, so any stack with matching type and meta counts, not just the
     * exact instance.
     */
    private boolean isSameItem(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;

        // Equal, or similar apart from the stack size
        return a.equals(b) || a.isSimilar(b);
    }
}
