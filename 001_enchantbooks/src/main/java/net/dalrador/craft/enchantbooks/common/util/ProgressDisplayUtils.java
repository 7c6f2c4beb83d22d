package net.dalrador.craft.enchantbooks.common.util;

import org.jetbrains.annotations.NotNull;

/**
 * Utility class for creating visual progress bars and displays.
 * All methods use Minecraft color codes for formatting.
 *
 * <p>Production usage - progress bars:</p>
 * <pre>{@code
 * String bar = ProgressDisplayUtils.createProgressBar(75);
 * // Results in: [§a████████§7██§7] 75%
 * }</pre>
 *
 * <p>Custom progress bar:</p>
 * <pre>{@code
 * String custom = ProgressDisplayUtils.createProgressBar(50, 20, "▰", "§e", "§7");
 * }</pre>
 */
public final class ProgressDisplayUtils {

    private ProgressDisplayUtils() {}

    /**
     * Creates a visual progress bar with default settings.
     * <p>
     * Default configuration:
     * - 10 segments
     * - Filled: █ (block character)
     * - Filled color: §a (green)
     * - Empty color: §7 (gray)
     * - Brackets: [ ]
     * - Format: [§aFILLED§7EMPTY§7] PERCENTAGE%
     * </p>
     *
     * @param percent the completion percentage (0-100, will be clamped)
     * @return formatted progress bar string
     */
    @NotNull
    public static String createProgressBar(int percent) {
        // With 10 segments, each segment stands for 10%.
        return createProgressBar(percent, 10, "█", "§a", "§7");
    }

    /**
     * Creates a customizable visual progress bar.
     * Empty segments reuse the filled character, drawn in the empty color.
     *
     * @param percent the completion percentage (0-100, will be clamped)
     * @param totalSegments the total number of segments in the bar
     * @param filledChar the character to represent each segment
     * @param filledColor the color code for filled segments (e.g., "§a")
     * @param emptyColor the color code for empty segments (e.g., "§7")
     * @return formatted progress bar string
     */
    @NotNull
    public static String createProgressBar(int percent, int totalSegments, @NotNull String filledChar,
                                           @NotNull String filledColor, @NotNull String emptyColor) {
        // Clamp percent to valid range
        percent = Math.max(0, Math.min(100, percent));

        // Math.round rounds half up. Example: 75% of 10 is 7.5, giving 8 filled and 2 empty. 74%
        // is 7.4, giving 7 filled. Because percent is clamped, filled never exceeds totalSegments.
        int filledSegments = (int)Math.round((percent / 100.0) * totalSegments);
        int emptySegments = totalSegments - filledSegments;

        StringBuilder bar = new StringBuilder("[");
        bar.append(filledColor);
        for (int i = 0; i < filledSegments; i++) {
            bar.append(filledChar);
        }
        // Empty segments reuse filledChar and differ only by colour.
        bar.append(emptyColor);
        for (int i = 0; i < emptySegments; i++) {
            bar.append(filledChar);
        }
        // The closing bracket is always gray (§7) whatever emptyColor is. The label shows the
        // clamped percent.
        bar.append("§7] ").append(percent).append("%");

        return bar.toString();
    }

    /**
     * Creates a simple text-only progress bar without color codes.
     * Useful for console output or logs.
     *
     * @param percent the completion percentage (0-100)
     * @param totalSegments the total number of segments
     * @param filledChar character for completed progress (e.g., "#")
     * @param emptyChar character for incomplete progress (e.g., "-")
     * @return formatted progress bar string
     */
    @NotNull
    public static String createPlainProgressBar(int percent, int totalSegments,
                                                @NotNull String filledChar, @NotNull String emptyChar) {
        // Uses the same clamp and rounding as the coloured bar, so both bars split the segments
        // the same way.
        percent = Math.max(0, Math.min(100, percent));
        int filledSegments = (int)Math.round((percent / 100.0) * totalSegments);
        int emptySegments = totalSegments - filledSegments;

        StringBuilder bar = new StringBuilder("[");
        for (int i = 0; i < filledSegments; i++) {
            bar.append(filledChar);
        }
        for (int i = 0; i < emptySegments; i++) {
            bar.append(emptyChar);
        }
        bar.append("] ").append(percent).append("%");

        return bar.toString();
    }

    /**
     * Creates a compact progress display showing just a fraction.
     * Format: "current/total" or "current/total (percent%)"
     *
     * @param current the current progress value
     * @param target the target/maximum value
     * @param showPercentage whether to include percentage in the output
     * @return formatted progress string
     */
    @NotNull
    public static String formatProgress(int current, int target, boolean showPercentage) {
        if (showPercentage) {
            // A target of 0 or less reports 0%. The percent is not clamped here, so 15/10 shows
            // 150%.
            int percent = target > 0 ? (int)Math.round((current / (double)target) * 100) : 0;
            return current + "/" + target + " (" + percent + "%)";
        } else {
            return current + "/" + target;
        }
    }

    /**
     * Creates a compact progress display combining a fraction and a small progress bar.
     * Format: "current/target [§aFILLED§7EMPTY§7] PERCENTAGE%"
     *
     * @param current the current progress value
     * @param target the target/maximum value
     * @return formatted progress string with mini bar
     */
    @NotNull
    public static String createCompactProgress(int current, int target) {
        // This percent may fall outside 0 to 100. createProgressBar clamps both the bar and its
        // label, so 15/10 shows as "15/10 [...] 100%".
        int percent = target > 0 ? (int)Math.round((current / (double)target) * 100) : 0;
        return current + "/" + target + " " + createProgressBar(percent);
    }
}
