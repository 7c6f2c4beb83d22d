// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender {
    EntityType getType();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    int getFireTicks();

    void setFireTicks(int ticks);

    void remove();

    EntityScheduler getScheduler();
}
