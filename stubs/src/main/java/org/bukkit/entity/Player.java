// Stands in for the Bukkit/Paper server API; no part of the product.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;

public interface Player extends HumanEntity, OfflinePlayer {
    @Override
    String getName();

    void setOp(boolean op);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void sendActionBar(String message);

    void playSound(Location location, Sound sound, float volume, float pitch);

    int getLevel();

    void setLevel(int level);

    boolean discoverRecipe(NamespacedKey recipe);

    int discoverRecipes(Collection<NamespacedKey> recipes);

    boolean hasDiscoveredRecipe(NamespacedKey recipe);
}
