package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;
import net.dalrador.craft.enchantbooks.enchantments.xml.ScaledValue;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Action that heals the player or the victim, never above the max-health attribute.
 *
 * XML Configuration:
 * <pre>
 * {@code
 * <action id="heal">
 *     <amount>
 *         <!-- scaled value, in half hearts -->
 *     </amount>
 *     <target>PLAYER</target>
 * </action>
 * }
 * </pre>
 */
public class HealAction implements Action {

    private enum Target {
        PLAYER,
        VICTIM
    }

    private ScaledValue amount = ScaledValue.constant(2.0);
    /**
     * Defaults to the player; an unrecognised target name also falls back to PLAYER.
     */
    private Target target = Target.PLAYER;

    @Override
    public String getId() {
        return "heal";
    }

    @Override
    public void configure(Element element) {
        NodeList amountNodes = element.getElementsByTagName("amount");
        if (amountNodes.getLength() > 0) {
            amount = ScaledValue.parse((Element) amountNodes.item(0));
        }

        NodeList targetNodes = element.getElementsByTagName("target");
        if (targetNodes.getLength() > 0) {
            String targetName = targetNodes.item(0).getTextContent().trim().toUpperCase();
            try {
                target = Target.valueOf(targetName);
            } catch (IllegalArgumentException e) {
                target = Target.PLAYER;
            }
        }
    }

    @Override
    public void execute(ExecutionContext context) {
        LivingEntity entity = target == Target.VICTIM ? context.getVictim() : context.getPlayer();
        if (entity == null) {
            return;
        }

        double maxHealth = entity.getAttribute(Attribute.MAX_HEALTH).getValue();
        double healed = Math.min(maxHealth, entity.getHealth() + amount.calculate(context.getLevel()));
        // Health already above the cap is left as it is rather than lowered.
        if (healed > entity.getHealth()) {
            entity.setHealth(healed);
        }
    }
}
