package com.pelvilio.phone.core;

/**
 * Serializes cancellation against async turn-start callbacks. Each cancel
 * advances the generation; only a callback whose generation is still current
 * is allowed to bind its turn id. Pure and platform-free.
 */
public final class PhoneTurn {

    private long generation;
    private String active;

    /** Current lifecycle generation. */
    public synchronized long generation() {
        return generation;
    }

    /** True when a callback from generation {@code expected} may still bind. */
    public synchronized boolean current(long expected) {
        return generation == expected;
    }

    /** Binds the turn id only if its generation is still current. */
    public synchronized boolean bind(long expected, String id) {
        if (!current(expected)) {
            return false;
        }
        // This replaces any id bound earlier in the same generation.
        active = id;
        return true;
    }

    /** Clears the active id only for its own generation. */
    public synchronized void finished(long expected) {
        // A finish from a superseded generation leaves a newer turn's id alone.
        if (current(expected)) {
            active = null;
        }
    }

    /** Supersedes pending starts and returns the active id, if already known. */
    public synchronized String cancel() {
        // Every bind() or finished() holding an older generation now fails or does nothing.
        generation += 1L;
        String id = active;
        active = null;
        return id;
    }
}
