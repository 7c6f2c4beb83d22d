// Stands in for the Bukkit/Paper server API; no part of the product.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();
}
