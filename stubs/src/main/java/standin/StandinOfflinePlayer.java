// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

/** A player known by UUID (and name, if he was ever seen) who is not online. */
final class StandinOfflinePlayer implements OfflinePlayer {
    private final StandinServer server;
    private final UUID id;
    private final String name;

    StandinOfflinePlayer(StandinServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(id) != null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && !(o instanceof org.bukkit.entity.Player) && id.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
