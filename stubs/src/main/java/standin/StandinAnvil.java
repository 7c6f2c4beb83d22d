// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import org.bukkit.inventory.AnvilInventory;

/** Slots 0 and 1 take the inputs, slot 2 holds the result. */
public final class StandinAnvil extends StandinInventory implements AnvilInventory {
    private int repairCost;

    StandinAnvil() {
        super(3);
    }

    @Override
    public int getRepairCost() {
        return repairCost;
    }

    @Override
    public void setRepairCost(int cost) {
        repairCost = cost;
    }
}
