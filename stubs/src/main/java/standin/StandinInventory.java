// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.HashMap;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Slots holding copies of what is put in; getItem hands out the held stack itself (null when empty). */
public class StandinInventory implements Inventory {
    private final ItemStack[] slots;

    public StandinInventory(int size) {
        slots = new ItemStack[size];
    }

    /** The slots addItem fills, from 0. */
    int storageSize() {
        return slots.length;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized ItemStack[] getStorageContents() {
        return java.util.Arrays.copyOf(slots, storageSize());
    }

    @Override
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // A null entry fails here with a NullPointerException, where the server rejects it
            // with an IllegalArgumentException.
            ItemStack rest = items[i].clone();
            int max = rest.getMaxStackSize();
            for (int s = 0; s < storageSize() && rest.getAmount() > 0; s++) {
                ItemStack held = slots[s];
                if (held != null && held.isSimilar(rest) && held.getAmount() < max) {
                    int moved = Math.min(max - held.getAmount(), rest.getAmount());
                    held.setAmount(held.getAmount() + moved);
                    rest.setAmount(rest.getAmount() - moved);
                }
            }
            for (int s = 0; s < storageSize() && rest.getAmount() > 0; s++) {
                if (slots[s] == null) {
                    ItemStack placed = rest.clone();
                    placed.setAmount(Math.min(max, rest.getAmount()));
                    slots[s] = placed;
                    rest.setAmount(rest.getAmount() - placed.getAmount());
                }
            }
            if (rest.getAmount() > 0) {
                leftover.put(i, rest);
            }
        }
        return leftover;
    }
}
