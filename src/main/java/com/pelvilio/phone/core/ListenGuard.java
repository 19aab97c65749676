package com.pelvilio.phone.core;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ListenGuard {
    private ListenGuard() {}
    public static int nextFailures(int failures, long ranMs) { throw new UnsupportedOperationException(); }
    public static long backoff(int failures) { throw new UnsupportedOperationException(); }
    public static boolean stuckPause(long nowMs, long pausedAtMs, String reason, boolean busy) { throw new UnsupportedOperationException(); }
    public static boolean silenced(long nowMs, long lastAudioAtMs, boolean x) { throw new UnsupportedOperationException(); }
    public static boolean readFailed(int n) { throw new UnsupportedOperationException(); }
}
