// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.PlayerInventory;

/** An online player: what he is sent, his inventory, level, permissions and discovered recipes. */
public final class StandinPlayer extends StandinLivingEntity implements Player {
    private final String name;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<Sound> sounds = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> recipes = ConcurrentHashMap.newKeySet();
    private int level;

    StandinPlayer(StandinServer server, String name, UUID id, Location location) {
        super(server, EntityType.PLAYER, id, location);
        this.name = name;
    }

    /** Chat lines, titles as "title | subtitle", and action bars, in order. */
    public List<String> messages() {
        return messages;
    }

    public List<Sound> sounds() {
        return sounds;
    }

    /** Grants (true) or denies (false) a permission explicitly, over the defaults. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission.toLowerCase(Locale.ROOT), value);
    }

    private void receive(String line) {
        messages.add(line);
        server.echo("[" + name + "] " + line);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        receive(message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive((title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public void sendActionBar(String message) {
        receive(message);
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Location, volume and pitch are dropped and only the sound is recorded, whereas the
        // server plays it at that place with that volume and pitch.
        sounds.add(sound);
    }

    @Override
    public boolean isOp() {
        return server.isOp(getUniqueId());
    }

    @Override
    public void setOp(boolean op) {
        server.setOp(getUniqueId(), op);
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(permission, isOp(), permissions);
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        if (level < 0) {
            throw new IllegalArgumentException("Experience level must not be negative (" + level + ")");
        }
        this.level = level;
    }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) {
        // Any key is accepted, whether a recipe exists under it or not; the server only adds keys
        // of registered recipes.
        return recipes.add(recipe);
    }

    @Override
    public int discoverRecipes(Collection<NamespacedKey> keys) {
        int added = 0;
        for (NamespacedKey key : keys) {
            if (recipes.add(key)) {
                added++;
            }
        }
        return added;
    }

    @Override
    public boolean hasDiscoveredRecipe(NamespacedKey recipe) {
        return recipes.contains(recipe);
    }
}
