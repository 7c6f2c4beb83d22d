// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;

/** A position in the world; its type lives in the world's map. */
public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return new StandinBlock(world, x + dx, y + dy, z + dz);
    }

    @Override
    public boolean breakNaturally() {
        if (getType().isAir()) {
            return false;
        }
        setType(Material.AIR);
        return true;
    }

    @Override
    public boolean breakNaturally(ItemStack tool) {
        // The tool is ignored and nothing drops here, while the server drops what the block yields
        // for that tool.
        return breakNaturally();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31) + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "Block{" + x + "," + y + "," + z + "=" + getType() + "}";
    }
}
