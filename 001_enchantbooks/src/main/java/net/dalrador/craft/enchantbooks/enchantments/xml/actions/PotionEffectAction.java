/*
 * Applies a potion effect to either the player or the victim, with duration and amplifier computed
 * from the enchantment level through scaled values. configure reads each optional child element
 * once and keeps the field default when it is absent. execute builds a fresh PotionEffect per call
 * from the stored settings.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.common.util.RegistryUtils;
import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ScaledValue;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that applies a potion effect to the player or victim.
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="potion-effect">
 *     <effect>GLOWING</effect>
 *     <target>PLAYER</target>
 *     <duration-ticks>
 *         <!-- scaled value -->
 *     </duration-ticks>
 *     <amplifier>
 *         <!-- scaled value -->
 *     </amplifier>
 *     <ambient>false</ambient>
 *     <particles>true</particles>
 *     <icon>true</icon>
 * </action>
 * }
 * </pre>
 */
public class PotionEffectAction implements Action {
    private static final String LOG_PREFIX = "[G-EnchantBooks]";
    
    private enum Target {
        PLAYER,
        VICTIM
    }
    
    /**
     * Stays null when no effect element is given or the name cannot be resolved, which turns
     * execute into a no-op.
     */
    private PotionEffectType effectType;
    private Target target = Target.PLAYER;
    /**
     * Durations are in server ticks; the 100-tick default is five seconds at the normal 20 ticks
     * per second.
     */
    private ScaledValue durationTicks = ScaledValue.constant(100.0);
    private ScaledValue amplifier = ScaledValue.constant(0.0);
    private boolean ambient = false;
    private boolean particles = true;
    private boolean icon = true;
    
    @Override
    public String getId() {
        return "potion-effect";
    }
    
    @Override
    public void configure(Element element) {
        NodeList effectNodes = element.getElementsByTagName("effect");
        if (effectNodes.getLength() > 0) {
            String effectName = effectNodes.item(0).getTextContent().trim();
            effectType = RegistryUtils.resolvePotionEffect(effectName, LOG_PREFIX).orElse(null);
        }
        
        NodeList targetNodes = element.getElementsByTagName("target");
        if (targetNodes.getLength() > 0) {
            // Names are trimmed and upper-cased, and any unrecognized target reverts to PLAYER,
            // unlike the ignite action, which defaults to VICTIM.
            String targetName = targetNodes.item(0).getTextContent().trim().toUpperCase();
            try {
                target = Target.valueOf(targetName);
            } catch (IllegalArgumentException e) {
                target = Target.PLAYER;
            }
        }
        
        // Parse duration
        NodeList durationNodes = element.getElementsByTagName("duration-ticks");
        if (durationNodes.getLength() > 0) {
            Element durationElement = (Element) durationNodes.item(0);
            durationTicks = ScaledValue.parse(durationElement);
        }
        
        // Parse amplifier
        NodeList amplifierNodes = element.getElementsByTagName("amplifier");
        if (amplifierNodes.getLength() > 0) {
            Element amplifierElement = (Element) amplifierNodes.item(0);
            amplifier = ScaledValue.parse(amplifierElement);
        }
        
        // Parse boolean flags
        NodeList ambientNodes = element.getElementsByTagName("ambient");
        if (ambientNodes.getLength() > 0) {
            // Boolean.parseBoolean yields true only for the text true in any letter case, so
            // values like yes or 1 set the flag to false rather than keeping its default.
            ambient = Boolean.parseBoolean(ambientNodes.item(0).getTextContent().trim());
        }
        
        NodeList particlesNodes = element.getElementsByTagName("particles");
        if (particlesNodes.getLength() > 0) {
            particles = Boolean.parseBoolean(particlesNodes.item(0).getTextContent().trim());
        }
        
        NodeList iconNodes = element.getElementsByTagName("icon");
        if (iconNodes.getLength() > 0) {
            icon = Boolean.parseBoolean(iconNodes.item(0).getTextContent().trim());
        }
    }
    
    @Override
    public void execute(ExecutionContext context) {
        if (effectType == null) {
            return;
        }
        
        LivingEntity targetEntity;
        if (target == Target.VICTIM) {
            targetEntity = context.getVictim();
            if (targetEntity == null) {
                return; // No victim
            }
        } else {
            targetEntity = context.getPlayer();
        }
        
        // Calculate duration and amplifier
        int level = context.getLevel();
        // Both values are derived from the same level; amplifier 0 is the effect's first tier, so
        // an amplifier of 1 means tier II.
        int duration = durationTicks.calculateInt(level);
        int amp = amplifier.calculateInt(level);
        
        // Create and apply potion effect
        PotionEffect effect = new PotionEffect(effectType, duration, amp, ambient, particles, icon);
        // The new effect is handed to addPotionEffect on every call; how it combines with an
        // active effect of the same type is left to the server.
        targetEntity.addPotionEffect(effect);
    }
}
