/*
 * Holds the settings for ANR detection as public mutable fields with defaults: a 5000 ms watchdog
 * timeout, a 60000 ms dedupe window, watchdog, SIGQUIT and ExitInfo all enabled, signal
 * interception off and debug off. A config can be obtained from the constructors, from a Builder
 * that writes into one instance, or from preset factories that only toggle the three source flags.
 * No field is validated, so any value assigned is kept as given.
 */
package com.lanvavo.diguogameshow.anr;

/**
 * ANR detection configuration.
 */
public class AnrConfig {

    // ===== Watchdog =====
    /**
     * Watchdog timeout in milliseconds.
     */
    public long watchdogTimeoutMs = 5000;

    public boolean watchdogEnabled = true;

    /**
     * Dedupe window for watchdog reports, in milliseconds.
     */
    public long watchdogDedupeWindowMs = 60000;

    // ===== SIGQUIT =====
    public boolean sigquitEnabled = true;

    /**
     * Whether the SIGQUIT signal is intercepted instead of only observed.
     */
    public boolean interceptSignal = false;

    // ===== ExitInfo (API 30+) =====
    public boolean exitInfoEnabled = true;

    // ===== General =====
    public boolean debugMode = false;

    public AnrConfig() {
    }

    /**
     * Only the timeout is set here; every other field keeps its declared default.
     */
    public AnrConfig(long watchdogTimeoutMs) {
        this.watchdogTimeoutMs = watchdogTimeoutMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * The builder owns one config created up front, and every setter writes straight into it
         * rather than collecting values for later.
         */
        private final AnrConfig config = new AnrConfig();

        private Builder() {
        }

        /**
         * No range check: zero or a negative timeout is stored unchanged.
         */
        public Builder watchdogTimeoutMs(long timeoutMs) {
            config.watchdogTimeoutMs = timeoutMs;
            return this;
        }

        public Builder watchdogEnabled(boolean enabled) {
            config.watchdogEnabled = enabled;
            return this;
        }

        public Builder watchdogDedupeWindowMs(long windowMs) {
            config.watchdogDedupeWindowMs = windowMs;
            return this;
        }

        public Builder sigquitEnabled(boolean enabled) {
            config.sigquitEnabled = enabled;
            return this;
        }

        public Builder interceptSignal(boolean intercept) {
            config.interceptSignal = intercept;
            return this;
        }

        public Builder exitInfoEnabled(boolean enabled) {
            config.exitInfoEnabled = enabled;
            return this;
        }

        public Builder debugMode(boolean debug) {
            config.debugMode = debug;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so two build() calls give the same
         * object and setters called afterwards still change it.
         */
        public AnrConfig build() {
            return config;
        }
    }

    /**
     * Configuration for Android 11+ (API 30+).
     */
    public static AnrConfig forApi30() {
        // Every assignment here matches the field default, so the result equals a plain new
        // AnrConfig().
        AnrConfig config = new AnrConfig();
        config.sigquitEnabled = true;
        config.exitInfoEnabled = true;
        config.watchdogEnabled = true;
        return config;
    }

    /**
     * Configuration for API 21-29.
     */
    public static AnrConfig forApi21() {
        // Same as the API 30 preset except that ExitInfo is off; the timeout, dedupe window,
        // intercept and debug flags keep their defaults.
        AnrConfig config = new AnrConfig();
        config.sigquitEnabled = true;
        config.exitInfoEnabled = false; // ExitInfo needs API 30
        config.watchdogEnabled = true;
        return config;
    }

    /**
     * Watchdog-only configuration.
     */
    public static AnrConfig minimal() {
        // Only the watchdog stays on; the timeout and dedupe window remain at 5000 ms and 60000
        // ms.
        AnrConfig config = new AnrConfig();
        config.sigquitEnabled = false;
        config.exitInfoEnabled = false;
        config.watchdogEnabled = true;
        return config;
    }

    @Override
    public String toString() {
        // Lists all seven fields, so it is useful for logging the effective config.
        return "AnrConfig{" +
                "watchdogTimeoutMs=" + watchdogTimeoutMs +
                ", watchdogEnabled=" + watchdogEnabled +
                ", watchdogDedupeWindowMs=" + watchdogDedupeWindowMs +
                ", sigquitEnabled=" + sigquitEnabled +
                ", interceptSignal=" + interceptSignal +
                ", exitInfoEnabled=" + exitInfoEnabled +
                ", debugMode=" + debugMode +
                '}';
    }
}
