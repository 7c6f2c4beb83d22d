// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** Display name, lore and persistent data of an item; ItemStack hands out copies. */
public final class StandinItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private final StandinDataContainer data;

    public StandinItemMeta() {
        this(null, null, new StandinDataContainer());
    }

    private StandinItemMeta(String displayName, List<String> lore, StandinDataContainer data) {
        this.displayName = displayName;
        this.lore = lore;
        this.data = data;
    }

    public StandinItemMeta copy() {
        return new StandinItemMeta(displayName, lore == null ? null : new ArrayList<>(lore), data.copy());
    }

    public boolean isEmpty() {
        return !hasDisplayName() && !hasLore() && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null && !lore.isEmpty();
    }

    @Override
    public List<String> getLore() {
        return hasLore() ? new ArrayList<>(lore) : null;
    }

    @Override
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && Objects.equals(name(), m.name())
                && Objects.equals(getLore(), m.getLore()) && data.equals(m.data);
    }

    private String name() {
        return hasDisplayName() ? displayName : null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name(), getLore(), data);
    }

    @Override
    public String toString() {
        return "meta{name=" + displayName + ", lore=" + lore + ", data=" + data + "}";
    }
}
