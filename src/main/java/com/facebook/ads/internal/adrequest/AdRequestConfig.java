/*
 * Wraps one per-request timeout in a nested Settings that only this package constructs; in the
 * test, a 100 ms value ends a load whose stub was given 500 with msg=timeout.
 */
package com.facebook.ads.internal.adrequest;

/**
 * What the ad server set for one request.
 */
public class AdRequestConfig {
    private final Settings settings;

    public AdRequestConfig(int timeoutMs) {
        this.settings = new Settings(timeoutMs);
    }

    public Settings getSettings() {
        return settings;
    }

    public static class Settings {
        private final int timeoutMs;

        Settings(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        /**
         * @return how long a load may take before it times out
         */
        public int getTimeoutMs() {
            return timeoutMs;
        }
    }
}
