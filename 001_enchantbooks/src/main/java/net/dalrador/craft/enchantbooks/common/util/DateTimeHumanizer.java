package net.dalrador.craft.enchantbooks.common.util;

import java.time.Duration;
import java.time.Instant;

/**
 * Short human-readable durations such as "1h 30m". Never returns null and never throws: a null
 * or negative duration reads as "0s".
 */
public final class DateTimeHumanizer {

    private static final long[] UNIT_SECONDS = {86400, 3600, 60, 1};
    private static final String[] UNIT_NAMES = {"d", "h", "m", "s"};

    private DateTimeHumanizer() {
    }

    /**
     * Every non-zero unit from days down to seconds, e.g. "1d 2h 5s".
     */
    public static String humanize(Duration duration) {
        return format(duration, UNIT_NAMES.length);
    }

    /**
     * The largest non-zero unit and the one below it, e.g. "1d 2h" for 1 day 2 hours 5 seconds,
     * "1d" for 1 day 5 seconds.
     */
    public static String humanizeCompact(Duration duration) {
        return format(duration, 2);
    }

    /**
     * Time from now until the instant, as humanize gives it; "now" when it is not in the future.
     */
    public static String humanizeUntil(Instant instant) {
        if (instant == null) {
            return "now";
        }
        Duration remaining = Duration.between(Instant.now(), instant);
        if (remaining.getSeconds() <= 0) {
            return "now";
        }
        return humanize(remaining);
    }

    /**
     * Writes the non-zero units among the largest non-zero one and the (unitCount - 1) below it.
     */
    private static String format(Duration duration, int unitCount) {
        long seconds = duration == null || duration.isNegative() ? 0 : duration.getSeconds();
        StringBuilder text = new StringBuilder();
        int last = UNIT_SECONDS.length - 1;
        for (int i = 0; i <= last; i++) {
            long amount = seconds / UNIT_SECONDS[i];
            seconds %= UNIT_SECONDS[i];
            if (amount > 0) {
                if (text.length() == 0) {
                    last = Math.min(last, i + unitCount - 1);
                } else {
                    text.append(' ');
                }
                text.append(amount).append(UNIT_NAMES[i]);
            }
        }
        return text.length() == 0 ? "0s" : text.toString();
    }
}
