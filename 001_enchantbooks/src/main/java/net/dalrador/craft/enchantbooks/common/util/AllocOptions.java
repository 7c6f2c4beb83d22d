/*
 * Holds allocation settings, fixed once built through the nested Builder. The builder starts at 30
 * seconds per ticket, a 60-second rounding unit and no bounds, checks single values in its
 * setters, and checks the global pool pair in build.
 */
package net.dalrador.craft.enchantbooks.common.util;

public final class AllocOptions {
    final int secondsPerTicket;
    final Integer minPerPlayerSeconds; // null = no min
    final Integer maxPerPlayerSeconds; // null = no max
    final int roundingUnitSeconds;     // e.g., 60 for minutes
    final Integer globalPoolMinSeconds;
    final Integer globalPoolMaxSeconds;

    /**
     * Copies each builder field, so later builder calls leave a built instance unchanged.
     */
    private AllocOptions(Builder b) {
        this.secondsPerTicket = b.secondsPerTicket;
        this.minPerPlayerSeconds = b.minPerPlayerSeconds;
        this.maxPerPlayerSeconds = b.maxPerPlayerSeconds;
        this.roundingUnitSeconds = b.roundingUnitSeconds;
        this.globalPoolMinSeconds = b.globalPoolMinSeconds;
        this.globalPoolMaxSeconds = b.globalPoolMaxSeconds;
    }

    public static class Builder {
        private int secondsPerTicket = 30;
        private Integer minPerPlayerSeconds = null;
        private Integer maxPerPlayerSeconds = null;
        private int roundingUnitSeconds = 60;
        private Integer globalPoolMinSeconds = null;
        private Integer globalPoolMaxSeconds = null;

        /**
         * Zero passes; a negative value throws before the field changes.
         */
        public Builder secondsPerTicket(int v) { if (v < 0) throw new IllegalArgumentException("secondsPerTicket must be >=0"); this.secondsPerTicket = v; return this; }
        public Builder minPerPlayerSeconds(Integer v) { this.minPerPlayerSeconds = v; return this; }
        public Builder maxPerPlayerSeconds(Integer v) { this.maxPerPlayerSeconds = v; return this; }
        /**
         * A value below one throws, so the unit is always at least one second.
         */
        public Builder roundingUnitSeconds(int v) { if (v < 1) throw new IllegalArgumentException("roundingUnitSeconds must be >=1"); this.roundingUnitSeconds = v; return this; }
        public Builder globalPoolMinSeconds(Integer v) { this.globalPoolMinSeconds = v; return this; }
        public Builder globalPoolMaxSeconds(Integer v) { this.globalPoolMaxSeconds = v; return this; }

        public AllocOptions build() {
            // Checked only when both bounds are set; equal values pass, so 60 and 60 builds while
            // 120 and 60 throws.
            if (globalPoolMinSeconds != null && globalPoolMaxSeconds != null && globalPoolMinSeconds > globalPoolMaxSeconds) {
                throw new IllegalArgumentException("globalPoolMinSeconds > globalPoolMaxSeconds");
            }
            return new AllocOptions(this);
        }
    }
}
