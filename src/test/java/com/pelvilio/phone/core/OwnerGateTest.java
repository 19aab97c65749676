/*
 * Checks that OwnerGate.interimOwner refuses every sample account, null and the empty string
 * included.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OwnerGateTest {
    @Test
    public void theGatePassesNoAccountSinceTheCodeNamesNone() {
        for (String account : new String[] {null, "", "owner", "owner@vendor.example", "+15550001111"}) {
            assertFalse(account, OwnerGate.interimOwner(account));
        }
    }
}
