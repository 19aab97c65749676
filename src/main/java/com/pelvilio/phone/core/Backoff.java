package com.pelvilio.phone.core;

/**
 * Exponential backoff for reconnect loops: 2s, 4s, 8s, 16s, 32s,
 * then capped at 60s. PURE.
 */
public final class Backoff {

    private int failures;

    public synchronized long nextDelayMs() {
        // Failures 0 to 4 give 2s to 32s; 5 or more give 64s, held to 60s. The inner min keeps the
        // shift small.
        long seconds = Math.min(60, 2L << Math.min(failures, 5));
        failures++;
        return seconds * 1000L;
    }

    public synchronized void reset() {
        failures = 0;
    }

    public synchronized int failures() {
        return failures;
    }
}
