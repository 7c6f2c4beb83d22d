/*
 * Event object announcing a finished draw: the organizer goes to the Signal superclass, and the
 * winner and prize amount are kept as final fields that are read through getters.
 */
package net.dalrador.craft.lottery.signals;

import java.util.UUID;

import net.dalrador.craft.lottery.common.signal.Signal;

import org.bukkit.event.HandlerList;

public class LotteryDrawCompletedSignal extends Signal {
    /**
     * There is one handler list per event class, and both getHandlers and the static
     * getHandlerList return this same instance, as Bukkit expects when it dispatches to listeners
     * of this type.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID winner;
    private final long prizeAmount;

    public LotteryDrawCompletedSignal(UUID organizer, UUID winner, long prizeAmount) {
        super(organizer);
        this.winner = winner;
        this.prizeAmount = prizeAmount;
    }

    public UUID getWinner() {
        return winner;
    }

    public long getPrizeAmount() {
        return prizeAmount;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
