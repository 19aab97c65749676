package com.pelvilio.phone.core;

import java.util.List;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class SpeechClean {
    private SpeechClean() {}
    public static List<String> splitSentences(String reply) { throw new UnsupportedOperationException(); }
}
