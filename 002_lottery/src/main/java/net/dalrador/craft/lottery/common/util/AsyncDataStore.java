package net.dalrador.craft.lottery.common.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for data stores that support periodic and on-demand persistence.
 * Periodic saves run on a background daemon thread and only write when dirty.
 *
 * Provides a standard lifecycle:
 *   1. Construct store
 *   2. Call initializePersistence() to load data, start background save task
 *   3. Use store during runtime; call markDirty() when modifications occur
 *   4. Call saveIfDirty() to persist changes on the calling thread
 *   5. At shutdown, call shutdown() to stop the scheduler and save pending changes
 */
public abstract class AsyncDataStore {

    /** Default interval for background saves in seconds (60 = every minute, 0 = disabled). */
    public static final long DEFAULT_SAVE_INTERVAL_SECONDS = 60;

    private final AtomicBoolean dirty = new AtomicBoolean(false);
    private final long saveIntervalSeconds;
    private final String threadName;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> saveTask;

    protected AsyncDataStore() {
        // Interval 0 means no background saves, not DEFAULT_SAVE_INTERVAL_SECONDS, so subclasses
        // using this constructor must save by hand or at shutdown.
        this(0, "AsyncDataStore");
    }

    protected AsyncDataStore(final long saveIntervalSeconds, final String threadName) {
        // Negative intervals are clamped to 0, which disables periodic saving.
        this.saveIntervalSeconds = Math.max(0, saveIntervalSeconds);
        this.threadName = threadName;
    }

    protected final void initializePersistence() {
        // Load runs before the scheduler starts, so a background save cannot write before the data
        // is loaded.
        loadFromStorage();
        startPeriodicSave();
    }

    protected final void markDirty() {
        dirty.set(true);
    }

    protected final void clearDirty() {
        dirty.set(false);
    }

    public final boolean isDirty() {
        return dirty.get();
    }

    public boolean saveIfDirty() {
        // The flag is cleared before writing, so a markDirty() during the save sets it again and
        // the next save picks those changes up. A save that throws sets it again too.
        if (!dirty.compareAndSet(true, false)) {
            return false;
        }
        try {
            saveToStorage();
        } catch (RuntimeException e) {
            dirty.set(true);
            throw e;
        }
        return true;
    }

    public void forceSave() {
        // Cleared before writing for the same reason as saveIfDirty(): changes made during the
        // write stay marked, and a write that throws leaves them marked.
        dirty.set(false);
        try {
            saveToStorage();
        } catch (RuntimeException e) {
            dirty.set(true);
            throw e;
        }
    }

    public final void shutdown() {
        if (saveTask != null) {
            // false lets a save already in progress finish instead of interrupting it.
            saveTask.cancel(false);
            saveTask = null;
        }
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                // Waits up to 5 seconds for a running save, then interrupts it.
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
            scheduler = null;
        }
        // Runs on the calling thread after the scheduler has stopped, so it cannot overlap a
        // background save.
        saveIfDirty();
    }

    public final long getSaveIntervalSeconds() {
        return saveIntervalSeconds;
    }

    public final boolean isPeriodicSaveEnabled() {
        return saveTask != null && !saveTask.isCancelled();
    }

    protected void startPeriodicSave() {
        if (saveIntervalSeconds <= 0) {
            return;
        }
        // A live scheduler means saving has already started; repeat calls do nothing.
        if (scheduler != null && !scheduler.isShutdown()) {
            return;
        }

        try {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, threadName + "-Save");
                // Daemon thread, so it does not keep the JVM alive.
                t.setDaemon(true);
                return t;
            });
            // The first save runs one full interval after start, not at once. A save that throws
            // is reported and the next run tries again, as an escaping exception would end them.
            saveTask = scheduler.scheduleAtFixedRate(
                    () -> {
                        try {
                            saveIfDirty();
                        } catch (RuntimeException e) {
                            System.err.println("Periodic save failed for " + threadName + ": " + e.getMessage());
                        }
                    },
                    saveIntervalSeconds, saveIntervalSeconds,
                    TimeUnit.SECONDS
            );
        } catch (Exception e) {
            // On failure the store still works; only saveIfDirty(), forceSave() or shutdown() will
            // persist.
            System.err.println("Failed to initialize periodic save scheduler for " + threadName + ": " + e.getMessage());
            scheduler = null;
            saveTask = null;
        }
    }

    protected abstract void loadFromStorage();

    protected abstract void saveToStorage();
}
