package net.dalrador.craft.enchantbooks.enchantments.xml.conditions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Condition;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.w3c.dom.Element;

/**
 * Condition that checks if the enchanted item is being worn (in armor slots).
 * Typically used with armor enchantments.
 */
public class WearingEnchantedItemCondition implements Condition {
    /**
     * Upper-cased in configure. ANY and unrecognised values check all four armor slots.
     */
    private String slot = "ANY"; // HELMET, CHESTPLATE, LEGGINGS, BOOTS, or ANY

    @Override
    public String getId() {
        return "wearing-enchanted-item";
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
        ItemStack enchantedItem = context.getEnchantedItem();
        if (enchantedItem == null) return false;

        PlayerInventory inv = context.getPlayer().getInventory();

        return switch (slot) {
            case "HELMET" -> isSameItem(enchantedItem, inv.getHelmet());
            case "CHESTPLATE" -> isSameItem(enchantedItem, inv.getChestplate());
            case "LEGGINGS" -> isSameItem(enchantedItem, inv.getLeggings());
            case "BOOTS" -> isSameItem(enchantedItem, inv.getBoots());
            // ANY and unknown slots check every armor slot
            default -> isSameItem(enchantedItem, inv.getHelmet()) ||
                       isSameItem(enchantedItem, inv.getChestplate()) ||
                       isSameItem(enchantedItem, inv.getLeggings()) ||
                       isSameItem(enchantedItem, inv.getBoots());
        };
    }

    /**
     * Empty armor slots give false. isSimilar ignores stack size, so any stack with matching type
     * and meta counts.
     */
    private boolean isSameItem(ItemStack a, ItemStack b) {
        if (a == null || b == null) return false;

        // Equal, or similar apart from the stack size
        return a.equals(b) || a.isSimilar(b);
    }
}
