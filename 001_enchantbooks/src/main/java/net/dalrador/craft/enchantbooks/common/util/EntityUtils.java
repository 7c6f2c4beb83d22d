package net.dalrador.craft.enchantbooks.common.util;

import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.jetbrains.annotations.Nullable;

/**
 * Safe entity utilities that tolerate errors such as NoSuchMethodError on UUID-based lookups.
 */
public final class EntityUtils {
    private EntityUtils() {}

    /**
     * Safely get an entity by UUID from a world, returning null if unsupported or missing.
     */
    @Nullable
    public static Entity getEntitySafe(@Nullable World world, @Nullable UUID uuid) {
        // Null inputs return null without touching the world.
        if (world == null || uuid == null) return null;
        try {
            return world.getEntity(uuid);
        } catch (Throwable t) {
            // Covers NoSuchMethodError (Throwable) on unsupported APIs
            return null;
        }
    }

    /**
     * Best-effort entity removal that tolerates unsupported APIs.
     */
    public static void removeIfExists(@Nullable Entity entity) {
        if (entity == null) return;
        try {
            // Catching Throwable also covers Errors such as NoSuchMethodError, which catching
            // Exception would miss.
            entity.remove();
        } catch (Throwable ignored) {
            // Ignore on environments that don't implement the method
        }
    }
}
