/*
 * Sets an entity on fire for a number of ticks computed from the enchantment level, choosing
 * between the player and the victim of the execution context. configure replaces the 60-tick and
 * victim defaults only when matching elements are present.
 */
package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ScaledValue;

import org.bukkit.entity.Entity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that ignites an entity for a duration.
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="ignite">
 *     <duration-ticks>
 *         <!-- scaled value -->
 *     </duration-ticks>
 *     <target>VICTIM</target>
 * </action>
 * }
 * </pre>
 */
public class IgniteAction implements Action {
    
    private enum Target {
        PLAYER,
        VICTIM
    }
    
    private ScaledValue durationTicks = ScaledValue.constant(60.0);
    private Target target = Target.VICTIM;
    
    @Override
    public String getId() {
        return "ignite";
    }
    
    @Override
    public void configure(Element element) {
        NodeList durationNodes = element.getElementsByTagName("duration-ticks");
        if (durationNodes.getLength() > 0) {
            Element durationElement = (Element) durationNodes.item(0);
            durationTicks = ScaledValue.parse(durationElement);
        }
        
        NodeList targetNodes = element.getElementsByTagName("target");
        if (targetNodes.getLength() > 0) {
            // Text is trimmed and upper-cased before lookup, so " player " selects PLAYER, while
            // an unknown name such as mob falls back to VICTIM.
            String targetName = targetNodes.item(0).getTextContent().trim().toUpperCase();
            try {
                target = Target.valueOf(targetName);
            } catch (IllegalArgumentException e) {
                target = Target.VICTIM;
            }
        }
    }
    
    @Override
    public void execute(ExecutionContext context) {
        Entity targetEntity;
        if (target == Target.PLAYER) {
            targetEntity = context.getPlayer();
        } else {
            // A context with no victim ends the action without igniting anything.
            targetEntity = context.getVictim();
            if (targetEntity == null) {
                return;
            }
        }
        
        int level = context.getLevel();
        // The level feeds the scaled value, and the integer result replaces the entity's current
        // fire ticks rather than adding to them.
        int duration = durationTicks.calculateInt(level);
        
        targetEntity.setFireTicks(duration);
    }
}
