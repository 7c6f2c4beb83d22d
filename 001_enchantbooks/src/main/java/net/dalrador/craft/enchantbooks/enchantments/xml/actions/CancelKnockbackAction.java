package net.dalrador.craft.enchantbooks.enchantments.xml.actions;

import net.dalrador.craft.enchantbooks.enchantments.xml.Action;
import net.dalrador.craft.enchantbooks.enchantments.xml.ExecutionContext;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;
import org.w3c.dom.Element;

/**
 * Action that cancels knockback by restoring the player's pre-hit velocity on the player's scheduler.
 */
public class CancelKnockbackAction implements Action {
    
    @Override
    public String getId() {
        return "cancel-knockback";
    }
    
    @Override
    public void configure(Element element) {
        // No parameters
    }
    
    @Override
    public void execute(ExecutionContext context) {
        Player player = context.getPlayer();
        if (player == null) {
            return;
        }
        
        // Capture current velocity and restore it afterwards to prevent knockback
        Vector currentVelocity = player.getVelocity().clone();
        // Deferred through the player's scheduler so the old velocity is written back after the
        // hit has applied its knockback. The null argument is the retired callback.
        player.getScheduler().run(context.getPlugin(), task -> {
            player.setVelocity(currentVelocity);
        }, null);
    }
}
