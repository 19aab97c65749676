package com.pelvilio.phone.core;

/** Health rules for the wake-word listener: how failures count and back off, when a
 *  pause nobody ended is lifted, when another app has silenced the microphone, and what
 *  counts as a failed read. PURE. */
public final class ListenGuard {

    /** A listen that ran this long before failing was healthy: the count starts over. */
    static final long HEALTHY_RUN_MS = 60_000;
    /** All-zero audio for this long means another app silenced the microphone. */
    static final long SILENCE_MS = 20_000;
    /** A call pause with nothing holding the mic is stuck after this long. */
    static final long CALL_PAUSE_MS = 2 * 60_000;
    /** A reply pause outlasts the longest spoken reply (Speaker waits up to 5 min). */
    static final long OTHER_PAUSE_MS = 10 * 60_000;

    private ListenGuard() {}

    /** The failure count after a listen() failure that ran ranMs. */
    public static int nextFailures(int failures, long ranMs) {
        return ranMs >= HEALTHY_RUN_MS ? 1 : failures + 1;
    }

    /** Restart delay in ms: 2 s after the first failure, doubling, held to 60 s. */
    public static long backoff(int failures) {
        int n = Math.max(1, failures) - 1;
        return Math.min(60, 2L << Math.min(n, 5)) * 1000L;
    }

    /** Has this pause lasted too long for its reason while nothing holds the mic? The
     *  15-min "user" pause ends at its own deadline and a "screen" pause when the screen
     *  comes on, so neither is ever stuck; nor is a pause whose start is unknown. */
    public static boolean stuckPause(long nowMs, long pausedAtMs, String reason, boolean busy) {
        if (busy || pausedAtMs <= 0 || "user".equals(reason) || "screen".equals(reason)) {
            return false;
        }
        long limit = "call".equals(reason) ? CALL_PAUSE_MS : OTHER_PAUSE_MS;
        return nowMs - pausedAtMs >= limit;
    }

    /** Has the recorder given only all-zero audio for 20 s? lastAudioAtMs 0 means recording
     *  has not started; quietExpected means silence is expected, so it proves nothing. */
    public static boolean silenced(long nowMs, long lastAudioAtMs, boolean quietExpected) {
        return !quietExpected && lastAudioAtMs > 0 && nowMs - lastAudioAtMs >= SILENCE_MS;
    }

    /** Is this AudioRecord.read result an error code? */
    public static boolean readFailed(int n) {
        return n < 0;
    }
}
