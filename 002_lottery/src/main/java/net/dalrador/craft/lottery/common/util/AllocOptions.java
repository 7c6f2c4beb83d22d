/*
 * Holds allocation settings as package-visible final fields that can only be made through the
 * nested Builder. The Builder starts from defaults (30 seconds per ticket, a 60-second rounding
 * unit, and every bound null) and checks values either as they are set or when build() is called.
 */
package net.dalrador.craft.lottery.common.util;

/** Allocation-time options. */
public final class AllocOptions {
    /**
     * May be 0, because the setter only rejects negative values.
     */
    final int secondsPerTicket;
    /**
     * Null means the bound was never set; build() never compares the per-player min and max,
     * unlike the pool bounds.
     */
    final Integer minPerPlayerSeconds;
    final Integer maxPerPlayerSeconds;
    final int roundingUnitSeconds;
    final Integer globalPoolMinSeconds;
    final Integer globalPoolMaxSeconds;

    /**
     * Each build() copies the builder's current values, so later builder calls leave earlier
     * instances unchanged.
     */
    private AllocOptions(final Builder b) {
        this.secondsPerTicket = b.secondsPerTicket;
        this.minPerPlayerSeconds = b.minPerPlayerSeconds;
        this.maxPerPlayerSeconds = b.maxPerPlayerSeconds;
        this.roundingUnitSeconds = b.roundingUnitSeconds;
        this.globalPoolMinSeconds = b.globalPoolMinSeconds;
        this.globalPoolMaxSeconds = b.globalPoolMaxSeconds;
    }

    /** Builder for fluent option construction. */
    public static class Builder {
        private int secondsPerTicket = 30;
        private Integer minPerPlayerSeconds = null;
        private Integer maxPerPlayerSeconds = null;
        /**
         * The setter rejects values below 1, so this is always at least 1.
         */
        private int roundingUnitSeconds = 60;
        private Integer globalPoolMinSeconds = null;
        private Integer globalPoolMaxSeconds = null;

        /**
         * Seconds per ticket; must not be negative.
         */
        public Builder secondsPerTicket(final int secondsPerTicket) {
            if (secondsPerTicket < 0) {
                throw new IllegalArgumentException("secondsPerTicket must be >=0");
            }
            this.secondsPerTicket = secondsPerTicket;
            return this;
        }

        public Builder minPerPlayerSeconds(final Integer min) {
            this.minPerPlayerSeconds = min;
            return this;
        }

        public Builder maxPerPlayerSeconds(final Integer max) {
            this.maxPerPlayerSeconds = max;
            return this;
        }

        public Builder roundingUnitSeconds(final int unit) {
            if (unit < 1) {
                throw new IllegalArgumentException("roundingUnitSeconds must be >=1");
            }
            this.roundingUnitSeconds = unit;
            return this;
        }

        public Builder globalPoolMinSeconds(final Integer v) {
            this.globalPoolMinSeconds = v;
            return this;
        }

        public Builder globalPoolMaxSeconds(final Integer v) {
            this.globalPoolMaxSeconds = v;
            return this;
        }

        public AllocOptions build() {
            // Checked only when both bounds are set; equal bounds pass, e.g. 300 and 300, while
            // 400 and 300 throw.
            if (globalPoolMinSeconds != null && globalPoolMaxSeconds != null
                    && globalPoolMinSeconds > globalPoolMaxSeconds) {
                throw new IllegalArgumentException("globalPoolMinSeconds > globalPoolMaxSeconds");
            }
            return new AllocOptions(this);
        }
    }
}
