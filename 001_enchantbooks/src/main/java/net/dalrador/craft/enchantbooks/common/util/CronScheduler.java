package net.dalrador.craft.enchantbooks.common.util;

import java.lang.reflect.Method;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Simple cron-like scheduler that supports basic day-of-week and time scheduling
 * Format examples:
 * - "Mon 05:00" - Every Monday at 5 AM
 * - "Fri 18:00" - Every Friday at 6 PM
 * - "05:00" - Every day at 5 AM
 * - "*:30" - Every hour at minute 30
 * - "0" - Disabled
 * 
 * Several expressions may be combined with commas; the earliest next time is used.
 * This is not the standard cron syntax.
 */
public class CronScheduler {
    
    private final Plugin plugin;
    private final ConcurrentMap<String, Object> scheduledTasks = new ConcurrentHashMap<>();
    
    public CronScheduler(Plugin plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Schedules a task with a cron expression
     * 
     * @param taskId unique identifier for the task
     */
    public void schedule(String taskId, String cronExpression, Runnable task) {
        // Cancel existing task if any
        cancel(taskId);
        
        // Any earlier task under this id has already been cancelled, so a disabled or blank
        // expression leaves nothing scheduled. "0" is compared without trimming.
        if ("0".equals(cronExpression) || cronExpression == null || cronExpression.trim().isEmpty()) {
            // Disabled or invalid expression
            return;
        }
        
        long delayTicks = parseCronExpression(cronExpression);
        if (delayTicks > 0) {
            scheduleNext(taskId, cronExpression, task, delayTicks);
        }
    }
    
    /**
     * Handle different return types from scheduler methods and cancel them
     */
    public void cancel(String taskId) {
        // The handle is removed before cancelling, so even a failed cancel drops it.
        Object task = scheduledTasks.remove(taskId);
        if (task == null) return;
        
        if (task instanceof BukkitTask) {
            ((BukkitTask) task).cancel();
            return;
        }
        
        // Try common cancel methods reflectively for other Task types
        try {
            Class<?> cls = task.getClass();
            // Possible method names for cancel: cancel(), stop(), close()
            try {
                // getMethod sees only public methods. The names are tried in the order cancel,
                // stop, close, and the first one found wins.
                Method m = cls.getMethod("cancel");
                m.invoke(task);
                return;
            } catch (NoSuchMethodException ignored) {}
            try {
                Method m = cls.getMethod("stop");
                m.invoke(task);
                return;
            } catch (NoSuchMethodException ignored) {}
            try {
                Method m = cls.getMethod("close");
                m.invoke(task);
                return;
            } catch (NoSuchMethodException ignored) {}
            // If we reach here, no known cancel method — just drop the reference
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to cancel scheduled task '" + taskId + "': " + ex.getMessage());
        }
    }
    
    /**
     * Cancels all scheduled tasks
     */
    public void cancelAll() {
        for (var entry : scheduledTasks.entrySet()) {
            String taskId = entry.getKey();
            // Attempt best-effort cancel and log any exception
            try {
                // cancel removes entries while this loop iterates, which ConcurrentHashMap
                // iterators tolerate.
                this.cancel(taskId);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to cancel scheduled task '" + taskId + "' during cancelAll: " + ex.getMessage());
            }
        }
        scheduledTasks.clear();
    }
    
    /**
     * Gets the next execution time for a cron expression
     * @return formatted date/time string or null if disabled or invalid
     */
    public String getNextExecutionTime(String cronExpression) {
        long delayTicks = parseCronExpression(cronExpression);
        if (delayTicks <= 0) return null;
        
        // The division is exact because ticks were whole seconds times 20. The time is based on a
        // fresh now, so it can differ slightly from the delay actually scheduled.
        long delaySeconds = delayTicks / 20L; // Convert ticks to seconds
        LocalDateTime next = LocalDateTime.now().plusSeconds(delaySeconds);
        return next.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }
    
    /**
     * Parses a cron expression and returns the delay in ticks until the next execution
     * @return delay in ticks, or -1 if disabled/invalid
     */
    private long parseCronExpression(String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            plugin.getLogger().warning("Cron expression is null or empty");
            return -1;
        }
        
        try {
            // Handle comma-separated expressions (take the earliest next execution)
            String[] expressions = expression.split(",");
            LocalDateTime now = LocalDateTime.now();
            LocalDateTime earliestNext = null;
            
            for (String expr : expressions) {
                expr = expr.trim();
                if (expr.isEmpty()) continue;
                
                LocalDateTime nextForExpr = parseSingleExpression(expr, now);
                if (nextForExpr == null) {
                    plugin.getLogger().warning("Invalid cron expression part '" + expr + "' in: " + expression);
                    // One bad part invalidates the whole expression, even when the other parts are
                    // valid.
                    return -1;
                }
                
                if (earliestNext == null || nextForExpr.isBefore(earliestNext)) {
                    earliestNext = nextForExpr;
                }
            }
            
            if (earliestNext == null) {
                plugin.getLogger().warning("No valid cron expressions found in: " + expression);
                return -1;
            }
            
            // Calculate seconds until next execution
            long secondsUntil = Duration.between(now, earliestNext).plusNanos(999_999_999).getSeconds();
            // The fraction is rounded up, so the run never fires before the target time. With 0.4 s
            // left the value is 1.
            if (secondsUntil <= 0) {
                // If we missed it, schedule for next minute to avoid spamming
                secondsUntil = 60;
            }
            
            // The conversion is 20 ticks per second. At 04:59:30, "05:00" gives 30 s, which is 600
            // ticks.
            return secondsUntil * 20L; // Convert to ticks
            
        } catch (Exception e) {
            // parseInt failures and out-of-range hours or minutes (DateTimeException, e.g.
            // "25:00") land here.
            plugin.getLogger().warning("Error parsing cron expression '" + expression + "': " + e.getMessage());
            return -1;
        }
    }
    
    /**
     * Parses a single cron expression part and calculates the next execution time
     */
    private LocalDateTime parseSingleExpression(String expression, LocalDateTime now) {
        // More than two whitespace-separated tokens return null, which makes the expression
        // invalid.
        String[] parts = expression.split("\\s+");
        
        if (parts.length == 1) {
            // Time-only format: "HH:MM" daily, or "*:MM" hourly
            return parseTimeOnlyExpression(expression, now);
        } else if (parts.length == 2) {
            // Day-time format: "DayOfWeek HH:MM"
            String dayStr = parts[0].toLowerCase();
            String timeStr = parts[1];
            
            DayOfWeek dayOfWeek = parseDayOfWeek(dayStr);
            if (dayOfWeek == null) {
                return null;
            }
            
            return parseDayTimeExpression(dayOfWeek, timeStr, now);
        }
        
        return null;
    }
    
    /**
     * Parses a time-only expression (HH:MM or *:MM) and calculates the next execution
     */
    private LocalDateTime parseTimeOnlyExpression(String expression, LocalDateTime now) {
        String[] parts = expression.split(":");
        if (parts.length != 2) return null;
        
        int hour = "*".equals(parts[0]) ? -1 : Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        
        // Calculate next occurrence of this time
        LocalDateTime next = now.withMinute(minute).withSecond(0).withNano(0);
        
        if (hour == -1) {
            // "*:MM" format - every hour at the specified minute
            // If we've already passed this minute in current hour, schedule for next hour
            if (next.isBefore(now) || next.equals(now)) {
                // Example: at 10:45, "*:30" gives 10:30, which has passed, so the result is 11:30.
                // Landing exactly on the minute counts as passed.
                next = next.plusHours(1);
            }
        } else {
            // Specific hour format - daily at that time
            next = next.withHour(hour);
            if (next.isBefore(now) || next.equals(now)) {
                // Example: at 10:45, "05:00" gives 05:00 on the next day.
                next = next.plusDays(1);
            }
        }
        
        return next;
    }
    
    /**
     * Parses a day-time expression and calculates the next execution
     */
    private LocalDateTime parseDayTimeExpression(DayOfWeek dayOfWeek, String timeStr, LocalDateTime now) {
        String[] parts = timeStr.split(":");
        if (parts.length != 2) return null;
        
        int hour = Integer.parseInt(parts[0]);
        int minute = Integer.parseInt(parts[1]);
        
        LocalDateTime next = now.withMinute(minute).withSecond(0).withNano(0).withHour(hour);
        
        // Find next occurrence of the target day
        int daysUntilTarget = (dayOfWeek.getValue() - now.getDayOfWeek().getValue() + 7) % 7;
        // daysUntilTarget is in 0..6. Example: on Wednesday (3) a Monday (1) target gives
        // (1-3+7)%7 = 5. A value of 0 means today.
        if (daysUntilTarget == 0 && (next.isBefore(now) || next.equals(now))) {
            // Same day but time has passed, schedule for next week
            daysUntilTarget = 7;
        }
        
        next = next.plusDays(daysUntilTarget);
        return next;
    }
    
    /**
     * Schedules the next execution of a task
     */
    private void scheduleNext(String taskId, String cronExpression, Runnable task, long delayTicks) {
        // The wrapper reschedules in finally, so an exception thrown by the task still leads to
        // the next run, unless cancel or schedule took this id while it ran. The delay is
        // recomputed from the clock at the moment the run ends.
        Object[] handle = new Object[1];
        Runnable wrappedTask = () -> {
            try {
                task.run();
            } finally {
                // Schedule the next execution
                long nextDelay = parseCronExpression(cronExpression);
                if (nextDelay > 0 && scheduledTasks.get(taskId) == handle[0]) {
                    scheduleNext(taskId, cronExpression, task, nextDelay);
                } else {
                    // Task disabled, cancelled or replaced, or error: remove it if still its own
                    scheduledTasks.remove(taskId, handle[0]);
                }
            }
        };
        
        // Store the task handle so we can cancel it later
        var taskHandle = FoliaSupport.scheduleDelayed(plugin, wrappedTask, delayTicks);
        handle[0] = taskHandle;
        if (taskHandle != null) {
            // Each run stores its new handle under the same id, replacing the previous one, so
            // cancel targets the pending run. A null handle is not stored.
            scheduledTasks.put(taskId, taskHandle);
        }
    }
    
    /**
     * Parses a day of week string (e.g., "mon", "fri")
     */
    private DayOfWeek parseDayOfWeek(String dayStr) {
        // Only three-letter English abbreviations are accepted, so "monday" gives null.
        switch (dayStr.toLowerCase()) {
            case "mon": return DayOfWeek.MONDAY;
            case "tue": return DayOfWeek.TUESDAY;
            case "wed": return DayOfWeek.WEDNESDAY;
            case "thu": return DayOfWeek.THURSDAY;
            case "fri": return DayOfWeek.FRIDAY;
            case "sat": return DayOfWeek.SATURDAY;
            case "sun": return DayOfWeek.SUNDAY;
            default: return null;
        }
    }
}
