/*
 * Spawns a configured burst of particles one block above the player's location in the player's
 * world. configure resolves the particle name and reads count, per-axis offsets and speed once,
 * falling back to field defaults for absent or non-numeric values. execute reuses these settings
 * each time.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.common.util.RegistryUtils;
import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that spawns particles at the player's location.
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="spawn-particle">
 *     <particle>flame</particle>
 *     <count>10</count>
 *     <offset-x>0.5</offset-x>
 *     <offset-y>0.5</offset-y>
 *     <offset-z>0.5</offset-z>
 *     <speed>0.1</speed>
 * </action>
 * }
 * </pre>
 */
public class SpawnParticleAction implements Action {
    private static final String LOG_PREFIX = "[G-EnchantBooks]";
    
    private Particle particle;
    private int count = 10;
    private double offsetX = 0.5;
    private double offsetY = 0.5;
    private double offsetZ = 0.5;
    private double speed = 0.1;
    
    @Override
    public String getId() {
        return "spawn-particle";
    }
    
    @Override
    public void configure(Element element) {
        // Without a particle element, the default flame name is resolved. A name the registry
        // helper cannot resolve leaves particle null, and execute does nothing.
        String particleName = "flame";
        NodeList particleNodes = element.getElementsByTagName("particle");
        if (particleNodes.getLength() > 0) {
            particleName = particleNodes.item(0).getTextContent().trim();
        }
        particle = RegistryUtils.resolveParticle(particleName, LOG_PREFIX).orElse(null);
        
        count = parseChildInt(element, "count", count);
        offsetX = parseChildDouble(element, "offset-x", offsetX);
        offsetY = parseChildDouble(element, "offset-y", offsetY);
        offsetZ = parseChildDouble(element, "offset-z", offsetZ);
        speed = parseChildDouble(element, "speed", speed);
    }
    
    /**
     * Both parsers read the first descendant with the tag and return the default when it is
     * missing or unparseable, so a count of 1.5 fails Integer.parseInt and keeps 10.
     */
    private int parseChildInt(Element parent, String tagName, int defaultValue) {
        NodeList nodes = parent.getElementsByTagName(tagName);
        if (nodes.getLength() > 0) {
            try {
                return Integer.parseInt(nodes.item(0).getTextContent().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
    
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
        if (particle == null) {
            return;
        }
        
        // The 1-block Y lift places the burst around body height rather than at the feet. Because
        // the particles are spawned in the world rather than sent to the player, others nearby can
        // see them too.
        Location location = context.getPlayer().getLocation().add(0, 1, 0);
        context.getPlayer().getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed);
    }
}
