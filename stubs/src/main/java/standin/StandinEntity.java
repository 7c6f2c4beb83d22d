// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.Vector;

/** An entity in the stand-in world: identity, place, velocity, fire ticks. */
public abstract class StandinEntity implements Entity {
    final StandinServer server;
    private final EntityType type;
    private final UUID id;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private int fireTicks;
    volatile boolean removed;

    StandinEntity(StandinServer server, EntityType type, UUID id, Location location) {
        this.server = server;
        this.type = type;
        this.id = id;
        this.location = location;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location to) {
        location = to.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public void remove() {
        removed = true;
        server.getWorld().remove(this);
    }

    /** Runs the task on the next main tick while the entity is still there; else the retired callback. */
    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired) -> {
            if (removed) {
                return null;
            }
            ScheduledTask handle = () -> plugin;
            server.getScheduler().runTask(plugin, () -> {
                if (!removed) {
                    task.accept(handle);
                } else if (retired != null) {
                    retired.run();
                }
            });
            return handle;
        };
    }

    @Override
    public void sendMessage(String message) {
        // Only players read messages.
    }

    @Override
    public String getName() {
        // Built from the enum constant, so ZOMBIE_VILLAGER gives "Zombie villager"; the server
        // gives the custom name when one is set, else the type's translated name.
        String name = type.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, isOp(), java.util.Map.of());
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinEntity e && e.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + getName() + ", " + id + "}";
    }
}
