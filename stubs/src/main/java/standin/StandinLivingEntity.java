// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** A living entity: health of 20 out of 20, potion effects, the player who last hurt it. */
public class StandinLivingEntity extends StandinEntity implements LivingEntity {
    /**
     * Every type starts at 20 health here, while on the server each starts at its type's maximum,
     * such as 10 for a cow.
     */
    private double health = 20;
    private double maxHealth = 20;
    private Player killer;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    StandinLivingEntity(StandinServer server, EntityType type, UUID id, Location location) {
        super(server, type, id, location);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + health);
        }
        this.health = health;
    }

    public void setMaxHealth(double maxHealth) {
        this.maxHealth = maxHealth;
        health = Math.min(health, maxHealth);
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        if (attribute != Attribute.MAX_HEALTH) {
            // Any attribute other than max health gives null here, while the server returns an
            // instance for each attribute the entity type has.
            return null;
        }
        return new AttributeInstance() {
            @Override
            public double getValue() {
                return maxHealth;
            }

            @Override
            public double getBaseValue() {
                return maxHealth;
            }
        };
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    /** As the game does: a new effect replaces one of its type only when stronger, or as strong and longer. */
    @Override
    public synchronized boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (effect.getAmplifier() < old.getAmplifier()
                || effect.getAmplifier() == old.getAmplifier() && effect.getDuration() <= old.getDuration())) {
            return false;
        }
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public synchronized boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public synchronized PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public synchronized void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public synchronized Collection<PotionEffect> potionEffects() {
        return List.copyOf(effects.values());
    }
}
