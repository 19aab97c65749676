package com.pelvilio.phone.core;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class CodeMask {
    private CodeMask() {}
    public static String mask(boolean codesAllowed, String sender, String text) { throw new UnsupportedOperationException(); }
}
