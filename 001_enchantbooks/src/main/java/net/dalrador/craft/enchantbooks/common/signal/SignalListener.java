package net.dalrador.craft.enchantbooks.common.signal;

/**
 * Interface for objects that want to receive signals from the SignalBus.
 * Implement this interface and register with SignalBus.subscribe() to
 * start receiving signals.
 */
public interface SignalListener {
    /**
     * Called when a signal is published to the SignalBus.
     * 
     * Implementations should be fast and non-blocking, as this is called
     * synchronously in the context of the publishing thread.
     * 
     * @param signal The signal that was published
     */
    void onSignal(Signal signal);
}
