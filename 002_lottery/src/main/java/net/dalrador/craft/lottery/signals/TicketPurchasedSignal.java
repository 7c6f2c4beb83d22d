/*
 * Event object announcing a ticket purchase: the player goes to the Signal superclass, and the
 * ticket amount and the new pot balance supplied by the caller are kept as final fields.
 */
package net.dalrador.craft.lottery.signals;

import java.util.UUID;

import net.dalrador.craft.lottery.common.signal.Signal;

import org.bukkit.event.HandlerList;

public class TicketPurchasedSignal extends Signal {
    /**
     * This list is separate from the draw signal's static list and is returned by both handler
     * getters, so listeners registered for this type receive only ticket purchases.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final int amount;
    private final long newPotBalance;

    public TicketPurchasedSignal(UUID player, int amount, long newPotBalance) {
        super(player);
        this.amount = amount;
        this.newPotBalance = newPotBalance;
    }

    public int getAmount() {
        return amount;
    }

    public long getNewPotBalance() {
        return newPotBalance;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
