package com.pelvilio.phone.core;

/** The interim owner check: which linked account may use the phone's own Dot before Dot
 *  access has been granted to it. The code names no such account, so the gate passes none
 *  and Dot waits for the grant. PURE. */
public final class OwnerGate {

    private OwnerGate() {}

    /** May this account use Dot before the grant? Never: no account is named. */
    public static boolean interimOwner(String account) {
        return false;
    }
}
