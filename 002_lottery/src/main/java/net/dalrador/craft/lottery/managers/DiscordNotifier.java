/*
 * Turns lottery events (draw reminder, winner, cancelled draw, pot donation, pot milestone) into
 * Discord embed messages and hands them to a MessageQueue for asynchronous delivery. Each send
 * method follows one path: return early unless the queue is enabled and that event's toggle in
 * LotteryConfigLoader is on, build one embed with a fixed title, description, color and footer
 * plus the caller's pre-formatted strings as fields, wrap it in a DiscordEmbedMessage and send it.
 * Failures, whether thrown while building or reported later by the send, are logged as warnings
 * and never reach the caller.
 */
package net.dalrador.craft.lottery.managers;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import net.dalrador.craft.lottery.GLottery;
import net.dalrador.craft.lottery.common.messaging.DiscordEmbedMessage;
import net.dalrador.craft.lottery.common.messaging.MessageQueue;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Handles sending Discord notifications through a MessageQueue.
 */
public class DiscordNotifier {
    
    /**
     * May be null without harm: every sender calls isEnabled first, which checks for null before
     * touching the queue.
     */
    private final MessageQueue messageQueue;
    private final Logger logger;
    private final LotteryConfigLoader config;
    
    public DiscordNotifier(GLottery plugin) {
        this.logger = plugin.getLogger();
        // Each notifier built with this constructor creates its own queue from the plugin.
        this.messageQueue = MessageQueue.create(plugin);
        this.config = plugin.getLotteryConfigLoader();
    }
    
    /**
     * Package-private constructor using already created dependencies.
     */
    DiscordNotifier(JavaPlugin plugin, MessageQueue messageQueue, LotteryConfigLoader config) {
        // Takes a prepared queue and config; config must be non-null, since every sender reads its
        // toggle from it once the queue is enabled.
        this.logger = plugin.getLogger();
        this.messageQueue = messageQueue;
        this.config = config;
    }
    
    /**
     * Checks if Discord notifications are enabled.
     */
    public boolean isEnabled() {
        return messageQueue != null && messageQueue.isEnabled();
    }
    
    /**
     * Sends a draw reminder to Discord.
     */
    public void sendDrawReminder(String timeRemaining, String currentPot, String nextDrawTime) {
        // The queue check runs first, so the config toggle is only read when Discord sending is
        // enabled at all.
        if (!isEnabled() || !config.isDiscordDrawRemindersEnabled()) {
            return;
        }
        
        try {
            // The timestamp is fixed when the message is built, as Instant.now() in ISO-8601 UTC
            // form ending in Z, not when the queue later delivers it.
            DiscordEmbedMessage.Embed embed = new DiscordEmbedMessage.Embed.Builder()
                .title("⏰ Lottery Draw Coming Soon!")
                .description("The next lottery draw is happening soon! Get your tickets now for a chance to win!")
                .color(0xFFAA00) // Orange color
                .addField("Time Remaining", timeRemaining, true)
                .addField("Current Pot", currentPot, true)
                .addField("Draw Time", nextDrawTime, false)
                .timestamp(Instant.now().toString())
                .footer("Good luck!", null)
                .build();
            
            DiscordEmbedMessage message = new DiscordEmbedMessage(null, List.of(embed), Collections.emptyMap());
            // sendMessage returns a future; exceptionally turns a failed send into a logged
            // warning and a false result, and nothing waits on it, so this method returns before
            // delivery finishes.
            messageQueue.sendMessage(message).exceptionally(ex -> {
                logger.warning("Failed to send Discord reminder: " + ex.getMessage());
                return false;
            });
        } catch (Exception e) {
            // Catches anything thrown synchronously, while building the embed or calling
            // sendMessage, so a failed notification never propagates to the caller.
            logger.warning("Failed to create Discord reminder message: " + e.getMessage());
        }
    }
    
    /**
     * Sends a winner announcement to Discord.
     */
    public void sendWinnerAnnouncement(String winnerName, String prizeAmount, String remainingPot) {
        // Gated by the winners toggle, which reads as true when the key is absent from config.
        if (!isEnabled() || !config.isDiscordWinnersEnabled()) {
            return;
        }
        
        try {
            // The description puts winnerName between double asterisks, Discord's markdown for
            // bold, and the same name is repeated as its own field.
            DiscordEmbedMessage.Embed embed = new DiscordEmbedMessage.Embed.Builder()
                .title("🎉 We Have a Winner!")
                .description("Congratulations to **" + winnerName + "** for winning the lottery!")
                .color(0x44FF44) // Green color
                .addField("Winner", winnerName, true)
                .addField("Prize", prizeAmount, true)
                .addField("Remaining Pot", remainingPot, false)
                .timestamp(Instant.now().toString())
                .footer("Better luck next time!", null)
                .build();
            
            DiscordEmbedMessage message = new DiscordEmbedMessage(null, List.of(embed), Collections.emptyMap());
            messageQueue.sendMessage(message).exceptionally(ex -> {
                logger.warning("Failed to send Discord winner announcement: " + ex.getMessage());
                return false;
            });
        } catch (Exception e) {
            logger.warning("Failed to create Discord winner message: " + e.getMessage());
        }
    }
    
    /**
     * Sends a draw cancelled notification to Discord.
     */
    public void sendDrawCancelled(String reason, String currentPot) {
        // Like the other senders it only posts a message; the reason and pot text are shown
        // exactly as the caller passes them.
        if (!isEnabled() || !config.isDiscordDrawCancelledEnabled()) {
            return;
        }
        
        try {
            DiscordEmbedMessage.Embed embed = new DiscordEmbedMessage.Embed.Builder()
                .title("❌ Lottery Draw Cancelled")
                .description("The lottery draw has been cancelled.")
                .color(0xFF4444) // Red color
                .addField("Reason", reason, false)
                .addField("Current Pot", currentPot, false)
                .timestamp(Instant.now().toString())
                .footer("Tickets will be refunded", null)
                .build();
            
            DiscordEmbedMessage message = new DiscordEmbedMessage(null, List.of(embed), Collections.emptyMap());
            messageQueue.sendMessage(message).exceptionally(ex -> {
                logger.warning("Failed to send Discord cancellation notice: " + ex.getMessage());
                return false;
            });
        } catch (Exception e) {
            logger.warning("Failed to create Discord cancellation message: " + e.getMessage());
        }
    }
    
    /**
     * Sends a pot donation notification to Discord.
     */
    public void sendPotDonation(String amount, String newPotTotal) {
        // Gated by the pot-donations toggle; amount and newPotTotal arrive already formatted as
        // strings, so any currency formatting happens in the caller.
        if (!isEnabled() || !config.isDiscordPotDonationsEnabled()) {
            return;
        }
        
        try {
            DiscordEmbedMessage.Embed embed = new DiscordEmbedMessage.Embed.Builder()
                .title("💰 Pot Donation")
                .description("An admin has boosted the lottery pot!")
                .color(0xFFD700) // Gold color
                .addField("Donation", amount, true)
                .addField("New Pot Total", newPotTotal, false)
                .timestamp(Instant.now().toString())
                .footer("The pot is growing!", null)
                .build();
            
            DiscordEmbedMessage message = new DiscordEmbedMessage(null, List.of(embed), Collections.emptyMap());
            messageQueue.sendMessage(message).exceptionally(ex -> {
                logger.warning("Failed to send Discord pot donation: " + ex.getMessage());
                return false;
            });
        } catch (Exception e) {
            logger.warning("Failed to create Discord pot donation message: " + e.getMessage());
        }
    }
    
    /**
     * Sends a pot milestone notification to Discord.
     */
    public void sendPotMilestone(String milestone, String nextDrawTime) {
        // Gated by the pot-milestones toggle; this method compares the pot with no threshold and
        // posts whatever milestone text the caller passes.
        if (!isEnabled() || !config.isDiscordPotMilestonesEnabled()) {
            return;
        }
        
        try {
            DiscordEmbedMessage.Embed embed = new DiscordEmbedMessage.Embed.Builder()
                .title("🎯 Pot Milestone Reached!")
                .description("The lottery pot has reached a major milestone!")
                .color(0x9B59B6) // Purple color
                .addField("Milestone", milestone, true)
                .addField("Next Draw", nextDrawTime, false)
                .timestamp(Instant.now().toString())
                .footer("Don't miss your chance to win!", null)
                .build();
            
            DiscordEmbedMessage message = new DiscordEmbedMessage(null, List.of(embed), Collections.emptyMap());
            // Same asynchronous send as the other events; a failure logs a milestone-specific
            // warning and resolves the future to false.
            messageQueue.sendMessage(message).exceptionally(ex -> {
                logger.warning("Failed to send Discord pot milestone: " + ex.getMessage());
                return false;
            });
        } catch (Exception e) {
            logger.warning("Failed to create Discord pot milestone message: " + e.getMessage());
        }
    }
}
