package net.dalrador.craft.enchantbooks.common.signal;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Simple pub-sub signal bus for intra-server event communication.
 * 
 * This bus allows decoupled communication between different parts of the plugin
 * or between plugins. Listeners are registered statically and receive all published
 * signals.
 * 
 * Thread-safety: This implementation uses a synchronized set for listener management
 * and iterates over a snapshot copy when publishing.
 */
public class SignalBus {
    
    /**
     * Static, so every caller in this class loader shares one listener set. Because it is a set,
     * subscribing the same listener twice keeps one entry, matched by its equals.
     */
    private static final Set<SignalListener> subscribers =
        Collections.synchronizedSet(new HashSet<>());

    private static final Logger logger = Logger.getLogger("G-Common");
    
    /**
     * Registers a signal listener.
     * 
     * @param listener The listener to register
     */
    public static void subscribe(SignalListener listener) {
        subscribers.add(listener);
        logger.fine("SignalBus: Registered listener " + listener.getClass().getSimpleName());
    }
    
    /**
     * Removes a signal listener.
     * 
     * @param listener The listener to remove
     */
    public static void unsubscribe(SignalListener listener) {
        subscribers.remove(listener);
        logger.fine("SignalBus: Unregistered listener " + listener.getClass().getSimpleName());
    }
    
    /**
     * Publishes a signal to all registered listeners.
     * 
     * Listeners are called synchronously; no particular order is guaranteed.
     * If a listener throws an exception, it will not prevent other listeners
     * from receiving the signal.
     * 
     * @param signal The signal to publish
     */
    public static void publish(Signal signal) {
        // Create a copy to avoid ConcurrentModificationException if listeners
        // unsubscribe during iteration
        SignalListener[] listenerArray = subscribers.toArray(new SignalListener[0]);

        // Iterates the snapshot, so listeners added or removed during publishing take effect only
        // from the next signal.
        for (SignalListener listener : listenerArray) {
            try {
                listener.onSignal(signal);
            } catch (Exception e) {
                // Only Exception is caught. An Error thrown by a listener stops delivery to the
                // rest.
                logger.warning("Error in signal listener " + listener.getClass().getSimpleName() +
				": " + e.getMessage());
                // The stack trace goes to standard error in addition to the logged message.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Gets the number of registered listeners.
     * 
     * @return The count of active listeners
     */
    public static int getListenerCount() {
        return subscribers.size();
    }
    
    /**
     * Clears all listeners. Use with caution!
     * Typically only needed for testing or complete system reset.
     */
    public static void clearListeners() {
        subscribers.clear();
        logger.info("SignalBus: All listeners cleared");
    }
}
