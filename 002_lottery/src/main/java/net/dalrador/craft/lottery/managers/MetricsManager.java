/*
 * Starts bStats metrics for the plugin with the given id, through a static helper only.
 */
package net.dalrador.craft.lottery.managers;

import net.dalrador.craft.lottery.bstats.bukkit.Metrics;

import org.bukkit.plugin.java.JavaPlugin;

public final class MetricsManager {
    private MetricsManager() {}
    public static Metrics start(JavaPlugin plugin, int pluginId) {
        return new Metrics(plugin, pluginId);
    }
}
