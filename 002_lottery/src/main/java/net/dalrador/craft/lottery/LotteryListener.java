package net.dalrador.craft.lottery;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Event listener for G-Lottery plugin.
 * Passes player join events on to the lottery manager.
 */
public class LotteryListener implements Listener {
    
    private final GLottery plugin;
    
    public LotteryListener(GLottery plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Handle player join events by forwarding them to the lottery manager.
     * 
     * @param event The player join event
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The manager is looked up on every join and may be null before enabling finishes or if
        // its factory returned null.
        if (plugin.getLotteryManager() != null) {
            plugin.getLotteryManager().handlePlayerJoin(event.getPlayer());
        }
    }
}
