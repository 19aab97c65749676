/*
 * Tests ListenGuard's timing rules as pure functions of millisecond clock values, so no state is
 * shared between the checks. The rules covered are how the failure count grows and restarts, how
 * long to back off, when a pause is old enough to lift, and when silence or a read result counts
 * as a failure.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ListenGuardTest {
    @Test
    public void failuresCountUpBackOffAndStartOverAfterAHealthyRun() {
        assertEquals(1, ListenGuard.nextFailures(0, 500));
        // A run of 59,999 ms counts as one more failure, while 60,000 ms counts as healthy and
        // restarts the count at 1.
        assertEquals(4, ListenGuard.nextFailures(3, 59_999));
        assertEquals(1, ListenGuard.nextFailures(3, 60_000));
        assertEquals(2000, ListenGuard.backoff(1));
        assertEquals(4000, ListenGuard.backoff(2));
        // The backoff is 2000 ms doubled per extra failure, so 5 gives 32,000; 6 would give 64,000
        // and is capped at 60,000, as is any larger count.
        assertEquals(32_000, ListenGuard.backoff(5));
        assertEquals(60_000, ListenGuard.backoff(6));
        assertEquals(60_000, ListenGuard.backoff(1000));
    }

    @Test
    public void onlyAPauseNothingEndsIsLiftedAndOnlyWhenTheMicIsFree() {
        long t0 = 1_000_000;
        // A call pause lifts from exactly 120,000 ms after its start, but never while the last
        // argument says the mic is busy.
        assertFalse(ListenGuard.stuckPause(t0 + 119_999, t0, "call", false));
        assertTrue(ListenGuard.stuckPause(t0 + 120_000, t0, "call", false));
        assertFalse(ListenGuard.stuckPause(t0 + 3_600_000, t0, "call", true));
        assertFalse(ListenGuard.stuckPause(t0 + 300_000, t0, "reply", false));
        assertTrue(ListenGuard.stuckPause(t0 + 600_000, t0, "reply", false));
        // Screen and user pauses stay in place even an hour later.
        assertFalse(ListenGuard.stuckPause(t0 + 3_600_000, t0, "screen", false));
        assertFalse(ListenGuard.stuckPause(t0 + 3_600_000, t0, "user", false));
        // A start time of 0 is never lifted, although 1,000,000 ms have passed since then.
        assertFalse(ListenGuard.stuckPause(t0, 0, "call", false));
    }

    @Test
    public void silenceAfterTwentySecondsAndNegativeReadsAreFailures() {
        assertFalse(ListenGuard.silenced(119_999, 100_000, false));
        // A 20,000 ms gap since the last sound counts as silence, but not when the third argument
        // is true or the last-sound time is 0.
        assertTrue(ListenGuard.silenced(120_000, 100_000, false));
        assertFalse(ListenGuard.silenced(120_000, 100_000, true));
        assertFalse(ListenGuard.silenced(120_000, 0, false));
        assertTrue(ListenGuard.readFailed(-3));
        assertFalse(ListenGuard.readFailed(0));
        assertFalse(ListenGuard.readFailed(512));
    }
}
