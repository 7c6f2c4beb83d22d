/*
 * Runs plugin work on the thread allowed to touch the game objects involved, choosing between
 * Folia's global, region and entity schedulers and the ordinary Bukkit scheduler. The server kind
 * is probed once at class load and kept in IS_FOLIA, which each public method checks first. All
 * Folia calls go through reflection, and every Folia path catches its failures and ends in
 * runOnMainThreadBukkit, which runs the task inline on the primary thread or queues it as a
 * BukkitRunnable. The schedule methods return a plain Object: a BukkitTask on the Bukkit path, or
 * on Folia a wrapper whose cancel() is not visible through the Object type.
 */
package net.dalrador.craft.enchantbooks.common.util;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class FoliaSupport {

    private FoliaSupport() {}

    /**
     * Computed once during static initialization, because the server type cannot change while the
     * plugin runs; this saves a Class.forName lookup on every scheduling call.
     */
    private static final boolean IS_FOLIA = isFoliaServer();

    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Returns false off Folia and also when the reflective lookup or call fails. Callers such as
     * runOnPlayerThreadByUUID therefore treat "unknown" like "not on the global thread" and
     * schedule the work instead of running it inline.
     */
    public static boolean isGlobalTickThread() {
        if (!IS_FOLIA) return false;
        try {
            Class<?> regionizedServerClass = Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            Method method = regionizedServerClass.getMethod("isGlobalTickThread");
            return (Boolean) method.invoke(null);
        } catch (Exception e) {
            // If the check fails (e.g., method not present), assume not on global tick thread
            return false;
        }
    }

    /**
     * Off Folia, owning an entity means being on the primary thread. On Folia it asks
     * TickThread.isTickThreadFor(entity) through reflection. A failure returns false, which sends
     * runOnPlayerThreadByUUID through the entity scheduler rather than the inline path.
     */
    public static boolean isOwnedByCurrentRegion(org.bukkit.entity.Entity entity) {
        if (!IS_FOLIA) return Bukkit.isPrimaryThread();
        try {
            Class<?> tickThreadClass = Class.forName("ca.spottedleaf.moonrise.common.util.TickThread");
            Method method = tickThreadClass.getMethod("isTickThreadFor", org.bukkit.entity.Entity.class);
            return (Boolean) method.invoke(null, entity);
        } catch (Exception e) {
            // Folia's tick thread utilities may not be accessible in all versions/scenarios
            return false;
        }
    }

    /**
     * The Folia flag wins over the version text. After that it does a substring match on
     * Bukkit.getVersion() with Paper tested before Spigot, so a string containing both words
     * yields "Paper". Any other text is reported as "CraftBukkit".
     */
    public static String getServerType() {
        if (IS_FOLIA) {
            return "Folia";
        }
        String version = Bukkit.getVersion();
        if (version.contains("Paper")) {
            return "Paper";
        }
        if (version.contains("Spigot")) {
            return "Spigot";
        }
        return "CraftBukkit";
    }

    /**
     * Logs at info on every call. The returned handle is either the Folia wrapper or the
     * BukkitTask from runTaskTimer, depending on which path succeeded, so callers cannot rely on a
     * single type. Delay and period are in ticks.
     */
    public static Object scheduleRepeating(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks,
            long periodTicks) {

        if (IS_FOLIA) {
            plugin.getLogger().info("Using Folia scheduler for repeating task");
            // Attempt to use Folia's API but guard against failures at runtime by
            // falling back to the Bukkit scheduler.
            try {
                // scheduleFoliaRepeating wraps every reflective failure in a RuntimeException, and
                // catching Throwable here also covers linkage errors. Either way the task is still
                // scheduled, through the Bukkit timer.
                return scheduleFoliaRepeating(plugin, runnable, delayTicks, periodTicks);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to use Folia scheduler, falling back to Bukkit scheduler: " + t.getMessage());
                return scheduleRepeatingBukkit(plugin, runnable, delayTicks, periodTicks);
            }
        } else {
            plugin.getLogger().info("Using Bukkit scheduler for repeating task");
            return scheduleRepeatingBukkit(plugin, runnable, delayTicks, periodTicks);
        }
    }

    /**
     * Same choice and fallback as scheduleRepeating, but for a single run after delayTicks. It
     * returns the Folia wrapper or the BukkitTask from runTaskLater.
     */
    public static Object scheduleDelayed(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks) {

        if (IS_FOLIA) {
            plugin.getLogger().info("Using Folia scheduler for delayed task (" + delayTicks + " ticks)");
            try {
                return scheduleFoliaDelayed(plugin, runnable, delayTicks);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to use Folia scheduler, falling back to Bukkit scheduler: " + t.getMessage());
                return scheduleDelayedBukkit(plugin, runnable, delayTicks);
            }
        } else {
            plugin.getLogger().info("Using Bukkit scheduler for delayed task (" + delayTicks + " ticks)");
            return scheduleDelayedBukkit(plugin, runnable, delayTicks);
        }
    }

    /**
     * Fire-and-forget with no handle. On Folia the task goes to the global region scheduler, and
     * any escaping failure is logged before the task is passed to the Bukkit path.
     */
    public static void runOnMainThread(@NotNull Plugin plugin, @NotNull Runnable runnable) {
        if (IS_FOLIA) {
            try {
                runOnMainThreadFolia(plugin, runnable);
            } catch (Throwable t) {
                plugin.getLogger().warning("Failed to use Folia main thread scheduler, falling back to Bukkit scheduler: " + t.getMessage());
                runOnMainThreadBukkit(plugin, runnable);
            }
        } else {
            runOnMainThreadBukkit(plugin, runnable);
        }
    }

    /**
     * Blocks the calling thread until the callable has run; off Folia, on the primary thread, it
     * runs at once. An exception thrown by the callable is rethrown wrapped; any other exception
     * from the first path sends control to the fallback.
     */
    public static <T> T runOnMainThreadAndWait(@NotNull Plugin plugin, @NotNull Callable<T> callable) {
        // Prefer Bukkit's synchronous call which handles waiting for the main thread.
        try {
            if (!IS_FOLIA && Bukkit.isPrimaryThread()) {
                // callSyncMethod would queue the call for a later tick of this very thread, so
                // get() would never return.
                FutureTask<T> task = new FutureTask<>(callable);
                task.run();
                return task.get();
            }
            // The returned Future's get() blocks the caller until the scheduler has run the
            // callable on the main thread.
            return Bukkit.getScheduler().callSyncMethod(plugin, callable).get();
        } catch (ExecutionException e) {
            // ExecutionException means the callable itself threw. Its cause is unwrapped so the
            // caller sees the callable's exception as the direct cause.
            throw new RuntimeException("Failed to execute callable on main thread", e.getCause());
        } catch (Exception e) {
            // Log the problem and fall back to scheduling via runOnMainThread and
            // waiting on a latch for completion.
            try { plugin.getLogger().warning("FoliaSupport.runOnMainThreadAndWait fallback, using latch: " + e.toString()); } catch (Exception ignored) {}
            // A count of one is released exactly once by the finally block in the task, even when
            // the callable throws, so await() cannot hang on a callable failure.
            CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<T> ref = new AtomicReference<>();
            final AtomicReference<Exception> err = new AtomicReference<>();
            // runOnMainThread may run this lambda inline, for example off Folia on the primary
            // thread. The latch is then already zero and the await below returns at once.
            runOnMainThread(plugin, () -> {
                try {
                    ref.set(callable.call());
                } catch (Exception ex) {
                    err.set(ex);
                } finally {
                    latch.countDown();
                }
            });

            // Wait for completion
            try {
                latch.await();
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before rethrowing so code further up can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new RuntimeException("Interrupted waiting for main thread execution", ie);
            }

            // The error is checked before the value. A callable that returns null without throwing
            // yields null rather than an exception.
            if (err.get() != null) {
                throw new RuntimeException("Failed to execute callable on main thread", err.get());
            }

            return ref.get();
        }
    }

    /**
     * Adapts a Runnable into a callable that returns null, so it shares all of the waiting and
     * fallback logic above; the null result is discarded.
     */
    public static void runOnMainThreadAndWait(@NotNull Plugin plugin, @NotNull Runnable runnable) {
        // Wrap the runnable into a callable returning null and reuse runOnMainThreadAndWait
        runOnMainThreadAndWait(plugin, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * The chain on Folia is entity scheduler, then global region scheduler inside
     * runOnEntityThreadFolia, then the Bukkit scheduler here if anything still escapes.
     */
    public static void runOnEntityThread(@NotNull Plugin plugin, @NotNull org.bukkit.entity.Entity entity, @NotNull Runnable runnable) {
        if (IS_FOLIA) {
            try {
                runOnEntityThreadFolia(plugin, entity, runnable);
            } catch (Throwable t) {
                // Fallback to the Bukkit scheduler if the entity scheduler can't be used
                plugin.getLogger().warning("Failed to use Folia entity scheduler for entity " + entity.getType() + ", falling back to Bukkit scheduler: " + t.getMessage());
                runOnMainThreadBukkit(plugin, runnable);
            }
        } else {
            runOnMainThreadBukkit(plugin, runnable);
        }
    }

    /**
     * Presence of the RegionizedServer class is the only test; only ClassNotFoundException is
     * turned into false.
     */
    private static boolean isFoliaServer() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Object scheduleFoliaDelayed(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks) {
        // Looks up the global region scheduler on the server object and its runDelayed(Plugin,
        // Consumer, long) method by exact parameter types. The scheduler passes a task object to
        // the consumer, which ignores it.
        try {
            Object regionScheduler = Bukkit.getServer()
                    .getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            var scheduleMethod = regionScheduler.getClass().getMethod("runDelayed",
                    Plugin.class, Consumer.class, long.class);
            // Shared between the consumer and the returned handle. Setting it makes a pending run
            // do nothing even when none of the reflective cancel attempts below succeeds.
            AtomicBoolean cancelled = new AtomicBoolean(false);
            // A one-slot holder gives the anonymous handle a final reference through which it
            // reads the scheduled task object stored just after scheduling.
            final Object[] underlyingHandle = new Object[1];
            // When it fires, the runnable is handed to runOnMainThreadBukkit, which runs it inline
            // if isPrimaryThread reports true and otherwise queues a BukkitRunnable.
            Consumer<Object> consumer = task -> {
                if (cancelled.get()) return;
                // Ensure the handler executes on the main thread (Bukkit-safe)
                runOnMainThreadBukkit(plugin, runnable);
            };
            Object task = scheduleMethod.invoke(regionScheduler, plugin, consumer, delayTicks);
            underlyingHandle[0] = task;

            // Return a handle whose cancel() marks the task cancelled and tries to cancel the underlying task
            return new Object() {
                // Cancellation order: set the flag first, then try task.cancel(). If the task has
                // no cancel() it tries close(). Any other failure from the first attempt leads to
                // scheduler.cancel(task). Every remaining failure is logged at fine level and
                // swallowed, so cancel() never throws.
                public void cancel() {
                    cancelled.set(true);
                    try {
                        var m = underlyingHandle[0].getClass().getMethod("cancel");
                        m.invoke(underlyingHandle[0]);
                    } catch (NoSuchMethodException e1) {
                        // Try close() if the handle has no cancel()
                        try {
                            var mClose = underlyingHandle[0].getClass().getMethod("close");
                            mClose.invoke(underlyingHandle[0]);
                        } catch (Exception e2) {
                            try {
                                plugin.getLogger().fine("Failed to cancel folia scheduled task (ignored): " + e2.getClass().getSimpleName());
                            } catch (Exception ignore) {}
                        }
                    } catch (Exception e) {
                        // Attempt to cancel using the scheduler method signature with the task param
                        try {
                            var m2 = regionScheduler.getClass().getMethod("cancel", underlyingHandle[0].getClass());
                            m2.invoke(regionScheduler, underlyingHandle[0]);
                        } catch (Exception ex) {
                            try { plugin.getLogger().fine("Failed to cancel folia scheduled task (ignored): " + ex.getClass().getSimpleName()); } catch (Exception ignored) {}
                        }
                    }
                }
            };
        } catch (Exception e) {
            // The wrapped exception is caught by scheduleDelayed, which then falls back to the
            // Bukkit scheduler.
            throw new RuntimeException("Failed to schedule Folia delayed task", e);
        }
    }

    private static Object scheduleFoliaRepeating(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks,
            long periodTicks) {
        // Same structure as scheduleFoliaDelayed, but uses runAtFixedRate(Plugin, Consumer, long,
        // long). The cancelled flag is checked on every period, so after cancel() later iterations
        // return immediately.
        try {
            Object regionScheduler = Bukkit.getServer()
                    .getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            var scheduleMethod = regionScheduler.getClass().getMethod("runAtFixedRate",
                    Plugin.class, Consumer.class, long.class, long.class);
            AtomicBoolean cancelled = new AtomicBoolean(false);
            final Object[] underlyingHandle = new Object[1];
            Consumer<Object> consumer = task -> {
                if (cancelled.get()) return;
                // Ensure the handler executes on the main thread (Bukkit-safe)
                runOnMainThreadBukkit(plugin, runnable);
            };
            Object task = scheduleMethod.invoke(regionScheduler, plugin, consumer, delayTicks, periodTicks);
            underlyingHandle[0] = task;

            // Returns the same cancel wrapper as the delayed variant, with the same fallback order
            // and swallowed failures.
            return new Object() {
                public void cancel() {
                    cancelled.set(true);
                    try {
                        var m = underlyingHandle[0].getClass().getMethod("cancel");
                        m.invoke(underlyingHandle[0]);
                    } catch (NoSuchMethodException e1) {
                        try {
                            var mClose = underlyingHandle[0].getClass().getMethod("close");
                            mClose.invoke(underlyingHandle[0]);
                        } catch (Exception e2) {
                            try {
                                plugin.getLogger().fine("Failed to cancel folia scheduled task (ignored): " + e2.getClass().getSimpleName());
                            } catch (Exception ignore) {}
                        }
                    } catch (Exception e) {
                        try {
                            var m2 = regionScheduler.getClass().getMethod("cancel", underlyingHandle[0].getClass());
                            m2.invoke(regionScheduler, underlyingHandle[0]);
                        } catch (Exception ex) {
                            try { plugin.getLogger().fine("Failed to cancel folia scheduled task (ignored): " + ex.getClass().getSimpleName()); } catch (Exception ignored) {}
                        }
                    }
                }
            };
        } catch (Exception e) {
            // The wrapped exception is caught by scheduleRepeating, which then falls back to
            // runTaskTimer.
            throw new RuntimeException("Failed to schedule Folia repeating task", e);
        }
    }

    private static Object scheduleDelayedBukkit(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks) {
        // Wrapping the runnable in a BukkitRunnable lets the returned BukkitTask cancel it. The
        // delay is counted in server ticks.
        return new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }.runTaskLater(plugin, delayTicks);
    }

    private static Object scheduleRepeatingBukkit(
            @NotNull Plugin plugin,
            @NotNull Runnable runnable,
            long delayTicks,
            long periodTicks) {
        // runTaskTimer first runs after delayTicks and then every periodTicks, until the returned
        // BukkitTask is cancelled.
        return new org.bukkit.scheduler.BukkitRunnable() {
            @Override
            public void run() {
                runnable.run();
            }
        }.runTaskTimer(plugin, delayTicks, periodTicks);
    }

    @SuppressWarnings("unchecked")
    private static void runOnMainThreadFolia(@NotNull Plugin plugin, @NotNull Runnable runnable) {
        try {
            Object regionScheduler = Bukkit.getServer()
                    .getClass().getMethod("getGlobalRegionScheduler").invoke(Bukkit.getServer());
            // Try the 'run' method first. If not present, scan
            // methods for a signature that matches run(Plugin, Consumer) and call it.
            try {
                // Exact lookup of run(Plugin, Consumer) on the global region scheduler. The
                // consumer ignores the task argument it receives.
                var runMethod = regionScheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
                Consumer<Object> consumer = ignored -> runnable.run();
                runMethod.invoke(regionScheduler, plugin, consumer);
            } catch (NoSuchMethodException nsme) {
                // Look for any public method with a (Plugin, Consumer) signature that can schedule
                var methods = regionScheduler.getClass().getMethods();
                // getMethods() returns methods in no particular order, so if several methods match
                // the (Plugin, Consumer) shape, which one gets called is not fixed.
                for (Method m : methods) {
                    var params = m.getParameterTypes();
                    // Matches on parameter shape only; the method name is not checked.
                    if (params.length == 2 && params[0] == Plugin.class && Consumer.class.isAssignableFrom(params[1])) {
                        Consumer<Object> consumer = ignored -> runnable.run();
                        m.invoke(regionScheduler, plugin, consumer);
                        return;
                    }
                }
                // If we couldn't find a compatible method, fall back to the Bukkit scheduler
                runOnMainThreadBukkit(plugin, runnable);
            }
        } catch (Throwable t) {
            // Catches any failure, including those from the scan branch. Logging is itself guarded
            // so that the Bukkit fallback still runs even if the logger throws.
            try { plugin.getLogger().warning("Failed to use Folia region scheduler, falling back to Bukkit scheduler: " + t.getMessage()); } catch (Exception ignored) {}
            runOnMainThreadBukkit(plugin, runnable);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runOnEntityThreadFolia(@NotNull Plugin plugin, @NotNull org.bukkit.entity.Entity entity, @NotNull Runnable runnable) {
        try {
            // Reflectively calls the entity's getScheduler() and then run(Plugin, Consumer,
            // Runnable). In Paper's entity scheduler the third argument is the callback for an
            // entity retired before the task runs. Passing the same runnable there lets the work
            // run in either case.
            Object entityScheduler = entity.getClass().getMethod("getScheduler").invoke(entity);
            var runMethod = entityScheduler.getClass().getMethod("run", Plugin.class, Consumer.class, Runnable.class);
            Consumer<Object> consumer = ignored -> runnable.run();
            runMethod.invoke(entityScheduler,
                    plugin,
                    consumer,
                    runnable);
        } catch (Throwable t) {
            try { plugin.getLogger().warning("Failed to use Folia entity scheduler, falling back to global scheduler: " + t.getMessage()); } catch (Exception ignored) {}
            // Falls back to the global region scheduler, which has its own fallback to Bukkit.
            runOnMainThreadFolia(plugin, runnable);
        }
    }

    // Run a task on a specific Player's entity thread (using player.getScheduler() when available),
    // otherwise fallback to the Bukkit main thread.
    public static void runOnPlayerThread(@NotNull Plugin plugin, @NotNull org.bukkit.entity.Player player, @NotNull Runnable runnable) {
        // Off Folia there is no per-entity thread, so the task goes straight to the Bukkit
        // main-thread path.
        if (!IS_FOLIA) {
            runOnMainThreadBukkit(plugin, runnable);
            return;
        }

        try {
            try {
                // A direct API call rather than reflection. If the method is missing on this
                // server, the resulting error is caught by the Throwable handler below and handled
                // like any other scheduling failure.
                var entityScheduler = player.getScheduler();
                // Try (Plugin, Consumer)
                try {
                    var runMethod = entityScheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
                    runMethod.invoke(entityScheduler, plugin, (Consumer<Object>) ignored -> runnable.run());
                    plugin.getLogger().fine("Scheduled on player entity scheduler via player.getScheduler().run(Plugin,Consumer)");
                    return;
                } catch (NoSuchMethodException | IllegalArgumentException | java.lang.reflect.InvocationTargetException e) {
                    // Try (Plugin, long, Consumer)
                    try {
                        // Second shape tried: run(Plugin, long, Consumer) with a delay of 0.
                        var runMethod2 = entityScheduler.getClass().getMethod("run", Plugin.class, long.class, Consumer.class);
                        runMethod2.invoke(entityScheduler, plugin, 0L, (Consumer<Object>) ignored -> runnable.run());
                        plugin.getLogger().fine("Scheduled on player entity scheduler via player.getScheduler().run(Plugin,long,Consumer)");
                        return;
                    } catch (NoSuchMethodException | IllegalArgumentException | java.lang.reflect.InvocationTargetException ex) {
                        // Only the listed exception types are logged here. Anything else, such as
                        // an access error, is swallowed by the enclosing Throwable catch. Both
                        // paths reach the Bukkit fallback.
                        plugin.getLogger().fine("player.getScheduler() exists but invocation failed: " + ex.getClass().getSimpleName());
                    }
                }
            } catch (Throwable reflectionError) {
                // entity scheduler not available or invocation failed - continue to alternatives
            }

            // If we reached here, scheduler invocation didn't succeed. Fall back to running on Bukkit main thread.
            plugin.getLogger().warning("Failed to schedule on player thread, falling back to Bukkit main thread");
            // Reached after every unsuccessful scheduler attempt above, because each one is caught
            // by the inner handlers.
            runOnMainThreadBukkit(plugin, runnable);
        } catch (Throwable t) {
            try {
                // Reached only if the warning or the Bukkit fallback just above throws. It then
                // tries the world's region scheduler at the player's current location.
                plugin.getLogger().warning("Failed to schedule on player thread, falling back to player region");
                var world = player.getWorld();
                // Use world's region scheduler as an alternative
                var regionScheduler = world.getClass().getMethod("getRegionScheduler").invoke(world);
                var location = player.getLocation();
                // run(Plugin, Location, Consumer) schedules the task on the region owning that
                // location, looked up by exact parameter types.
                var runMethod = regionScheduler.getClass().getMethod("run", Plugin.class, org.bukkit.Location.class, Consumer.class);
                Consumer<Object> consumer = ignored -> runnable.run();
                runMethod.invoke(regionScheduler, plugin, location, consumer);
                return;
            } catch (Throwable t2) {
                try { plugin.getLogger().warning("Failed to schedule on player region, falling back to bukkit"); } catch (Exception ignored) {}
                // Last resort once the region scheduler also fails.
                runOnMainThreadBukkit(plugin, runnable);
            }
        }
    }

    /**
     * Schedule a task to run on the player's entity thread when available.
     * Folia-aware: looks up the player on the global region thread and then schedules on the entity thread.
     */
    public static void runOnPlayerThreadByUUID(@NotNull Plugin plugin, @NotNull java.util.UUID playerUUID, @NotNull Consumer<org.bukkit.entity.Player> task) {
        // Bukkit.getPlayer(UUID) returns null for a player who is not online, so the task must
        // accept a null player on every path.
        if (!IS_FOLIA) {
            runOnMainThreadBukkit(plugin, () -> {
                org.bukkit.entity.Player player = Bukkit.getPlayer(playerUUID);
                task.accept(player);
            });
            return;
        }

        // The lookup runs on the global tick thread, and then the task is moved to the thread that
        // owns the player.
        Runnable lookupAndSchedule = () -> {
            org.bukkit.entity.Player player = Bukkit.getPlayer(playerUUID);
            // The task receives null on the thread that did the lookup.
            if (player == null) {
                task.accept(null);
                return;
            }

            // If the current thread already owns the player, the task runs inline without any
            // further scheduling.
            if (isOwnedByCurrentRegion(player)) {
                task.accept(player);
                return;
            }

            try {
                var entityScheduler = player.getScheduler();
                try {
                    var runMethod = entityScheduler.getClass().getMethod("run", Plugin.class, Consumer.class);
                    // The consumer ignores the scheduler's task argument and passes the looked-up
                    // player into the task.
                    runMethod.invoke(entityScheduler, plugin, (Consumer<Object>)(Object v) -> task.accept(player));
                } catch (NoSuchMethodException e) {
                    try {
                        // Alternative shape execute(Plugin, Runnable, Runnable, long), called with
                        // no retired callback and a delay of 1 tick.
                        var executeMethod = entityScheduler.getClass().getMethod("execute", Plugin.class, Runnable.class, Runnable.class, long.class);
                        executeMethod.invoke(entityScheduler, plugin, (Runnable)(() -> task.accept(player)), null, 1L);
                    } catch (Exception ex) {
                        plugin.getLogger().warning("Failed to schedule on entity thread for player " + player.getName() + ", running on current thread (may fail)");
                        // Runs on the lookup thread as a last resort, as the warning says.
                        task.accept(player);
                    }
                }
            } catch (Exception e) {
                // Catches reflective access and invocation failures from the first call, as well
                // as a failing getScheduler(). In both cases the task is run inline.
                plugin.getLogger().warning("Failed to get entity scheduler for player " + player.getName() + ": " + e.getMessage());
                task.accept(player);
            }
        };

        // Ensure we are on the global tick thread before performing the lookup
        // If already on the global tick thread, run synchronously
        if (isGlobalTickThread()) {
            lookupAndSchedule.run();
        } else {
            runOnMainThreadFolia(plugin, lookupAndSchedule);
        }
    }

    // Run a task on the region thread that owns the given block's location. Falls back to the Bukkit main thread.
    public static void runOnBlockThread(@NotNull Plugin plugin, @NotNull org.bukkit.block.Block block, @NotNull Runnable runnable) {
        // Unlike the entity variant, runOnBlockThreadFolia rethrows its failures, so this catch is
        // where the Bukkit fallback actually happens.
        if (IS_FOLIA) {
            try {
                runOnBlockThreadFolia(plugin, block, runnable);
            } catch (Throwable t) {
                // Fallback to the Bukkit scheduler if region scheduling is not supported
                plugin.getLogger().warning("Failed to use Folia region scheduler for block at " + block.getLocation() + ", falling back to Bukkit scheduler: " + t.getMessage());
                runOnMainThreadBukkit(plugin, runnable);
            }
        } else {
            runOnMainThreadBukkit(plugin, runnable);
        }
    }

    @SuppressWarnings("unchecked")
    private static void runOnBlockThreadFolia(@NotNull Plugin plugin, @NotNull org.bukkit.block.Block block, @NotNull Runnable runnable) {
        try {
            // The region scheduler comes from the server, and the task is bound to the region that
            // owns the block's location.
            Object regionScheduler = Bukkit.getServer()
                    .getClass().getMethod("getRegionScheduler").invoke(Bukkit.getServer());
            var runMethod = regionScheduler.getClass().getMethod("run", Plugin.class, org.bukkit.Location.class, Consumer.class);
            Consumer<Object> consumer = ignored -> runnable.run();
            runMethod.invoke(regionScheduler, plugin, block.getLocation(), consumer);
        } catch (Exception e) {
            // Wrapped and rethrown so runOnBlockThread can log it and fall back.
            throw new RuntimeException("Failed to schedule on Folia region thread", e);
        }
    }

    /**
     * Safe Bukkit scheduling: runs the provided runnable on the main thread.
     *
     * Note: This should only be used in plugin contexts where the plugin is enabled and
     * the server is running. If no server is available, the runnable will be
     * executed synchronously (useful for tests/headless environments).
     */
    private static void runOnMainThreadBukkit(@NotNull Plugin plugin, @NotNull Runnable runnable) {
        // With no server instance there is no scheduler to use, so the task runs immediately on
        // the calling thread.
        if (Bukkit.getServer() == null) {
            // Tests or headless environments: just run it now
            runnable.run();
            return;
        }

        // On the primary thread the runnable finishes before this method returns. From any other
        // thread it is queued with runTask for the next tick.
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
        } else {
            new org.bukkit.scheduler.BukkitRunnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            }.runTask(plugin);
        }
    }
}
