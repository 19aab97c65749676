package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodeMaskTest {
    private static final String HIDDEN = "[hidden: looks like a security code]";

    @Test
    public void codesAreHiddenWithTheExactMarkerUnlessAllowed() {
        for (String code : new String[] {"482913", " 123 456 ", "G-723301",
                "Your verification code is 4829. Do not share it.", "Use 771-204 to log in",
                "Your Bank PIN: 0042"}) {
            assertEquals(code, HIDDEN, CodeMask.mask(false, "+15550001111", code));
            assertEquals(code, code, CodeMask.mask(true, "+15550001111", code));
        }
        for (String text : new String[] {"See you at 1930 by the station", "Code review at 3pm",
                "Your code is 123456789012", "123", "", "Order 55512345678 shipped"}) {
            assertEquals(text, text, CodeMask.mask(false, "x", text));
        }
    }
}
