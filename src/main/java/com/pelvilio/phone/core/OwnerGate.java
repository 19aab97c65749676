package com.pelvilio.phone.core;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class OwnerGate {
    private OwnerGate() {}
    public static boolean interimOwner(String account) { throw new UnsupportedOperationException(); }
}
