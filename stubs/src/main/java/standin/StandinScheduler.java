// The stand-in server that lets the plug-ins run; no part of the product.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the main thread as it ticks; async tasks on a pool, ticks taken as 50 ms. */
final class StandinScheduler implements BukkitScheduler {
    private static final long TICK_MS = 50;

    private final StandinServer server;
    private final AtomicInteger ids = new AtomicInteger();
    private final List<Task> syncTasks = new ArrayList<>();
    private final Set<Task> asyncTasks = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService pool;
    private long currentTick;

    StandinScheduler(StandinServer server) {
        this.server = server;
        AtomicInteger threads = new AtomicInteger();
        // At most four async tasks run at once here, while the server's pool grows so that every
        // due async task gets a thread.
        this.pool = Executors.newScheduledThreadPool(4, r -> {
            Thread t = new Thread(r, "Standin Async #" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final boolean sync;
        private final long period;
        private long nextTick;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin owner, Runnable runnable, boolean sync, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.sync = sync;
            this.period = period;
        }

        void execute() {
            if (cancelled) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable t) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
            if (sync) {
                synchronized (StandinScheduler.this) {
                    syncTasks.remove(this);
                }
            } else {
                asyncTasks.remove(this);
                Future<?> f = future;
                if (f != null) {
                    f.cancel(false);
                }
            }
        }
    }

    private Task sync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(check(plugin, runnable), runnable, true, period);
        synchronized (this) {
            task.nextTick = currentTick + Math.max(delay, 1);
            syncTasks.add(task);
        }
        return task;
    }

    private Task async(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(check(plugin, runnable), runnable, false, period);
        asyncTasks.add(task);
        // Async delays and periods are wall-clock time at 50 ms a tick, not counted main-thread
        // ticks as on the server, so a delay of 20 waits 1000 ms even if tick() is never called.
        long delayMs = Math.max(delay, 0) * TICK_MS;
        if (period > 0) {
            task.future = pool.scheduleAtFixedRate(task::execute, delayMs, period * TICK_MS, TimeUnit.MILLISECONDS);
        } else {
            task.future = pool.schedule(() -> {
                task.execute();
                asyncTasks.remove(task);
            }, delayMs, TimeUnit.MILLISECONDS);
        }
        return task;
    }

    private static Plugin check(Plugin plugin, Runnable task) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        return plugin;
    }

    private static long period(long period) {
        // Any period of 0 or less repeats every tick here; the server turns only 0 into 1 and runs
        // a task with a period below -1 once.
        return period <= 0 ? 1 : period;
    }

    /** One main-thread tick: runs the due sync tasks in order of due tick, then of scheduling. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task : syncTasks) {
                if (task.nextTick <= currentTick) {
                    due.add(task);
                }
            }
        }
        due.sort(Comparator.comparingLong((Task t) -> t.nextTick).thenComparingInt(t -> t.id));
        for (Task task : due) {
            task.execute();
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextTick = currentTick + task.period;
                } else {
                    syncTasks.remove(task);
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, period(period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, period(period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> callable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable call = () -> {
            try {
                future.complete(callable.call());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
        // On the main thread the callable runs at once here; the server always queues it for a
        // later tick, so there a main thread that blocks on the future never sees it complete.
        if (server.isPrimaryThread()) {
            check(plugin, call);
            call.run();
        } else {
            sync(plugin, call, 0, -1);
        }
        return future;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        List<Task> all;
        synchronized (this) {
            all = new ArrayList<>(syncTasks);
        }
        all.addAll(asyncTasks);
        for (Task task : all) {
            if (task.owner == plugin) {
                task.cancel();
            }
        }
    }

    /** Cancels everything and waits up to 5 s for running async tasks. */
    void shutdown() {
        synchronized (this) {
            new ArrayList<>(syncTasks).forEach(Task::cancel);
        }
        new ArrayList<>(asyncTasks).forEach(Task::cancel);
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
