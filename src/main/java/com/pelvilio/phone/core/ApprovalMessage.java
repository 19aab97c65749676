package com.pelvilio.phone.core;

import java.util.Map;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ApprovalMessage {
    public final Map<String, String> f = null;
    private ApprovalMessage() {}
    public static boolean callbackShapeOk(String cb) { throw new UnsupportedOperationException(); }
    public static ApprovalMessage parse(byte[] raw) { throw new UnsupportedOperationException(); }
    public long secondsLeft(long nowMs) { throw new UnsupportedOperationException(); }
    public String title() { throw new UnsupportedOperationException(); }
    public byte[] toSign() { throw new UnsupportedOperationException(); }
}
