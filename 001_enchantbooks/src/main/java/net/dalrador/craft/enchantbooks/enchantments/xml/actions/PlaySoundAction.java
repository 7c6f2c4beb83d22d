/*
 * Plays one configured sound to the player at the player's own location. configure resolves the
 * sound name through the registry helper once, and execute reuses the resolved sound with the
 * stored volume and pitch.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.common.util.RegistryUtils;
import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.Sound;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that plays a sound to the player.
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="play-sound">
 *     <sound>entity.experience_orb.pickup</sound>
 *     <volume>1.0</volume>
 *     <pitch>1.0</pitch>
 * </action>
 * }
 * </pre>
 */
public class PlaySoundAction implements Action {
    private static final String LOG_PREFIX = "[G-EnchantBooks]";
    
    private Sound sound;
    private float volume = 1.0f;
    private float pitch = 1.0f;
    
    @Override
    public String getId() {
        return "play-sound";
    }
    
    @Override
    public void configure(Element element) {
        // When no sound element exists, this default name is resolved instead. If resolution
        // fails, the sound stays null and execute silently does nothing.
        String soundName = "entity.experience_orb.pickup";
        NodeList soundNodes = element.getElementsByTagName("sound");
        if (soundNodes.getLength() > 0) {
            soundName = soundNodes.item(0).getTextContent().trim();
        }
        sound = RegistryUtils.resolveSound(soundName, LOG_PREFIX).orElse(null);
        
        volume = (float) parseChildDouble(element, "volume", volume);
        pitch = (float) parseChildDouble(element, "pitch", pitch);
    }
    
    /**
     * Reads the first descendant with the given tag as a double. It returns the default both when
     * the tag is absent and when its text does not parse, so volume text like loud keeps 1.0.
     */
    private double parseChildDouble(Element parent, String tagName, double defaultValue) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            try {
                return Double.parseDouble(nodes.item(0).getTextContent().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
    @Override
    public void execute(ExecutionContext context) {
        if (sound == null) {
            return;
        }
        
        context.getPlayer().playSound(context.getPlayer().getLocation(), sound, volume, pitch);
    }
}
