package net.dalrador.craft.enchantbooks.common.signal;

import java.util.UUID;

/**
 * Base abstract signal class for intra-server event communication.
 * All signals are immutable and represent events occurring on the server.
 */
public abstract class Signal {
    private final UUID actor;
    private final long timestamp;

    /**
     * Creates a new signal.
     *
     * @param actor The UUID of the player or entity responsible for the signal event
     */
    public Signal(UUID actor) {
        this.actor = actor;
        // Wall-clock time taken when the signal object is built, not when it is published.
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Gets the UUID of the player or entity that caused this signal.
     *
     * @return The actor's UUID
     */
    public final UUID getActor() {
        return actor;
    }

    /**
     * Gets the timestamp when this signal was created.
     *
     * @return Timestamp in milliseconds
     */
    public final long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets the signal type identifier for matching triggers to signals.
     * By default, returns the simple class name (e.g., "PlayerKillEntitySignal").
     *
     * @return The signal type string
     */
    public String getSignalType() {
        // Subclasses with the same simple name in different packages share this type unless they
        // override it.
        return this.getClass().getSimpleName();
    }
}
