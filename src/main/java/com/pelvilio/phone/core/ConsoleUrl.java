package com.pelvilio.phone.core;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ConsoleUrl {
    private ConsoleUrl() {}
    public static boolean sameOrigin(String base, String link) { throw new UnsupportedOperationException(); }
    public static String clean(String link) { throw new UnsupportedOperationException(); }
}
