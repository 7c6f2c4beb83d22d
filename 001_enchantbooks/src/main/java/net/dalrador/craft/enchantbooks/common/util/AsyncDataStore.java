package net.dalrador.craft.enchantbooks.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract class for managers that need async batched persistence to disk.
 * Provides a consistent interface for dirty tracking and periodic saves.
 *
 * Subclasses must implement {@link #loadFromStorage()} and {@link #saveToStorage()}
 * to define the actual persistence logic (files, databases, etc.).
 *
 * Usage pattern:
 * 1. Initialize data in @Inject constructor
 * 2. Call {@link #initializePersistence()} at the end of the constructor
 * 3. Call {@link #markDirty()} whenever data changes
 * 4. Call {@link #shutdown()} or {@link #forceSave()} on shutdown for a final save
 * 5. Periodic saves happen automatically based on the configured interval
 *
 * Async batching behavior:
 * - Periodic saves only occur when data has actually changed (dirty flag set)
 * - Batches rapid successive changes into a single write per interval
 *
 * Example:
 * <pre>{@code
 * @Singleton
 * public class ActivityDataManager extends AsyncDataStore {
 *     private Map<String, PlayerData> players = new ConcurrentHashMap<>();
 *
 *     @Inject
 *     public ActivityDataManager() {
 *         super(DEFAULT_SAVE_INTERVAL_SECONDS, "ActivityDataManager");
 *         initializePersistence();
 *     }
 *
 *     @Override
 *     protected void loadFromStorage() { ... }
 *
 *     @Override
 *     protected void saveToStorage() { ... }
 *
 *     public void addActivity(String key, long seconds) {
 *         // modify data...
 *         markDirty(); // triggers batched save
 *     }
 * }
 * }</pre>
 */
public abstract class AsyncDataStore {

    /** Default save interval in seconds */
    public static final long DEFAULT_SAVE_INTERVAL_SECONDS = 60;

    /**
     * Atomic, so markDirty on any thread and the save thread's compare-and-set never lose a change
     * between them.
     */
    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final long saveIntervalSeconds;
    private final String threadName;

    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> saveTask;

    /**
     * Creates a new AsyncDataStore with periodic saving disabled.
     */
    protected AsyncDataStore() {
        // An interval of 0 starts no scheduler. Saves then happen only through saveIfDirty,
        // forceSave or shutdown.
        this(0L, "AsyncDataStore");
    }

    /**
     * Creates a new AsyncDataStore with the specified configuration.
     *
     * @param saveIntervalSeconds interval between periodic saves (0 to disable)
     * @param threadName name prefix for the save thread
     */
    protected AsyncDataStore(long saveIntervalSeconds, String threadName) {
        // Negative intervals are treated as 0, which disables periodic saving.
        this.saveIntervalSeconds = Math.max(0, saveIntervalSeconds);
        this.threadName = threadName;
    }

    /**
     * Subclasses should call this at the end of their constructor after
     * all data has been loaded and initialized.
     *
     * This method:
     * 1. Calls {@link #loadFromStorage()} to load data from disk
     * 2. Optionally starts the periodic save scheduler
     */
    protected final void initializePersistence() {
        // Data is loaded before the scheduler starts, so a periodic save cannot write before
        // loading finishes.
        loadFromStorage();
        startPeriodicSave();
    }

    /**
     * Marks the data as dirty, indicating it needs to be saved.
     * Call this whenever any persisted data changes.
     *
     * The actual save may be batched - multiple rapid changes result
     * in a single write operation.
     */
    protected final void markDirty() {
        dirty.set(true);
    }

    /**
	 * Clears the dirty flag without saving.
	 *
	 * Useful when a subclass persists a snapshot itself and the pending
	 * periodic save should be skipped.
	 */
	protected final void clearDirty() {
		dirty.set(false);
	}



    /**
     * Returns true if the data has been modified since the last save.
     */
    public final boolean isDirty() {
        return dirty.get();
    }

    /**
     * Saves data to storage only if dirty flag is set.
     * This is called by the periodic save task and can be called manually.
     *
     * @return true if a save was performed, false if data was not dirty
     */
    public boolean saveIfDirty() {
        // The flag is cleared before saving. A change made while saveToStorage runs sets it again
        // and is written by the next save rather than lost, and a save that throws sets it again.
        if (!dirty.compareAndSet(true, false)) {
            return false; // Not dirty, no save needed
        }
        try {
            saveToStorage();
        } catch (RuntimeException e) {
            dirty.set(true);
            throw e;
        }
        return true;
    }

    /**
     * Forces an immediate save regardless of dirty state.
     * Use this for shutdown scenarios or critical data points.
     *
     * Clears the dirty flag before saving, and sets it again if the save throws.
     */
    public void forceSave() {
        // Cleared before saving for the same reason as in saveIfDirty.
        dirty.set(false);
        try {
            saveToStorage();
        } catch (RuntimeException e) {
            dirty.set(true);
            throw e;
        }
    }

    /**
     * Shuts down the periodic save scheduler and performs a final save.
     * Call this in @PreDestroy to ensure data is persisted on shutdown.
     */
    public final void shutdown() {
        if (saveTask != null) {
            // Passing false lets a save already in progress finish.
            saveTask.cancel(false);
            saveTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to 5 seconds for a running save before interrupting it.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
        // Final save to ensure no data loss
        saveIfDirty();
    }

    /**
     * Returns the configured save interval in seconds.
     */
    public final long getSaveIntervalSeconds() {
        return saveIntervalSeconds;
    }

    /**
     * Returns true if periodic saving is enabled.
     */
    public final boolean isPeriodicSaveEnabled() {
        // False when the interval is 0 or negative, and after shutdown.
        return saveTask != null && !saveTask.isCancelled();
    }

    /**
     * Starts the periodic save scheduler.
     * Called automatically by {@link #initializePersistence()}.
     */
    protected void startPeriodicSave() {
        if (saveIntervalSeconds <= 0) {
            return; // Periodic saving disabled
        }
        // After shutdown the scheduler is null, so calling this again starts a new one.
        if (scheduler != null && !scheduler.isShutdown()) {
            return; // Already started
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, threadName + "-Save");
            // A daemon thread does not keep the JVM alive, so the last write has to come from
            // shutdown.
            t.setDaemon(true);
            return t;
        });

        // The first run comes one interval after start, not immediately. With one thread, saves
        // never overlap. A save that throws is reported and the next run tries again, as an
        // exception escaping to ScheduledExecutorService would suppress all later runs.
        saveTask = scheduler.scheduleAtFixedRate(
            () -> {
                try {
                    saveIfDirty();
                } catch (RuntimeException e) {
                    System.err.println("Periodic save failed for " + threadName + ": " + e.getMessage());
                }
            },
            saveIntervalSeconds,
            saveIntervalSeconds,
            TimeUnit.SECONDS
        );
    }

    /**
     * Loads data from persistent storage (file, database, etc.).
     * Called once during initialization via {@link #initializePersistence()}.
     *
     * Implementations should:
     * - Load all required data into memory
     * - Handle missing files gracefully (start with empty data)
     * - Log appropriate messages for debugging
     */
    protected abstract void loadFromStorage();

    /**
     * Saves data to persistent storage.
     * Called by {@link #saveIfDirty()} when data needs persisting,
     * and by {@link #forceSave()} for immediate saves.
     *
     * Implementations should:
     * - Synchronize on appropriate locks during data access
     * - Handle I/O errors gracefully (log but don't crash)
     * - Be idempotent (safe to call multiple times)
     */
    protected abstract void saveToStorage();
}
