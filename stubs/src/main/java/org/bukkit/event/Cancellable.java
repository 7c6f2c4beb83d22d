// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
