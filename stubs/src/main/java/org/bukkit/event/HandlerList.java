// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.event;

/** Each event class holds one; the stand-in's PluginManager keeps the handlers themselves. */
public class HandlerList {
    public HandlerList() {
    }
}
