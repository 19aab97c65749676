/*
 * Feeds a VoiceSession three intents, two with an empty or null source and one with "wake", and
 * expects exactly two of them parked.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VoiceSessionTest {
    @Test
    public void anIntentWithNoSourceParksAndCollapsesOnlyWithItsLike() {
        VoiceSession v = new VoiceSession(new AssistantMic());
        v.intent("i_1", "", null, false, false);
        v.intent("i_2", "wake", null, false, false);
        v.intent("i_3", null, null, false, false);
        assertEquals(2, v.parkedIntents());
    }
}
