// Stands in for the Bukkit/Paper server API; no part of the product.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
