// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** The one world: blocks are a map from position to material (AIR when absent), plus the entities in it. */
public final class StandinWorld implements org.bukkit.World {
    private record Position(int x, int y, int z) {
    }

    private final StandinServer server;
    private final Map<Position, Material> blocks = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new ConcurrentHashMap<>();

    StandinWorld(StandinServer server) {
        this.server = server;
    }

    @Override
    public String getName() {
        // Fixed name, unlike Bukkit, where each world reports the name it was created or loaded
        // with.
        return "world";
    }

    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Position(x, y, z), Material.AIR);
    }

    void setTypeAt(int x, int y, int z, Material type) {
        if (type == null || type.isAir()) {
            blocks.remove(new Position(x, y, z));
        } else {
            blocks.put(new Position(x, y, z), type);
        }
    }

    public StandinLivingEntity spawnLiving(EntityType type, double x, double y, double z) {
        StandinLivingEntity entity = new StandinLivingEntity(server, type, UUID.randomUUID(), new Location(this, x, y, z));
        add(entity);
        return entity;
    }

    void add(Entity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void remove(Entity entity) {
        entities.remove(entity.getUniqueId(), entity);
    }

    @Override
    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        // Nobody watches: nothing to draw.
    }
}
