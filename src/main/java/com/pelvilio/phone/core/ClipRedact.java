package com.pelvilio.phone.core;

import java.util.Map;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ClipRedact {
    private ClipRedact() {}
    public static Map<String, Object> item(String text, boolean sensitive, String source, long nowMs) { throw new UnsupportedOperationException(); }
    public static String secret(String text, boolean sensitive) { throw new UnsupportedOperationException(); }
}
