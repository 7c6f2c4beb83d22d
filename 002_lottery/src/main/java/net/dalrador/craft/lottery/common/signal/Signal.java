package net.dalrador.craft.lottery.common.signal;

import java.util.UUID;

import org.bukkit.event.Event;

/**
 * Base class for all Lottery signals.  A signal is an Event created inside Lottery
 * plugin.  Consumers may listen to these signals to track actions inside the Lottery
 * system.
 * <p>
 * Note: signals are not cancellable.  They notify consumers about actions
 * that happened before, and MUST NOT be used as a way of deciding whether or not to let
 * them occur.
 */
public abstract class Signal extends Event {
    private final UUID actor;
    private final long timestamp;

    public Signal(final UUID actor) {
        // false marks the event synchronous, so Bukkit expects it to be called from the server
        // thread.
        super(false);

        this.actor = actor;
        // Captured when the signal is built, not when listeners receive it.
        this.timestamp = System.currentTimeMillis();
    }

    public final UUID getActor() {
        return this.actor;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }
}
