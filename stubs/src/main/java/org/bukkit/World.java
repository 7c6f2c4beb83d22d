// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    Entity getEntity(UUID id);

    void spawnParticle(Particle particle, Location location, int count,
                       double offsetX, double offsetY, double offsetZ, double extra);
}
