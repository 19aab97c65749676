/*
 * Checks and formats the eight-character pairing code. normalise turns typed input into the bare
 * canonical code or returns null, and display adds the dash shown on screen.
 */
package com.pelvilio.phone.core;

/** The one-time code that pairs another device with this phone.
 *
 *  Unambiguous alphabet: no 0/O, no 1/I/L. A human reads this off one screen and
 *  types it on another, so every character that could be mistaken is excluded.
 *  Eight characters from 31 is about 39 bits.
 *
 *  Pure rules, no Android. The entropy that creates it comes from the caller. */
public final class PairCode {

    /**
     * Holds uppercase letters and digits only, which is why normalise uppercases its input before
     * looking characters up here.
     */
    public static final String ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private PairCode() {}

    /** Fold what a person types into the canonical form, or null if it cannot be.
     *
     *  Accepts the code with or without the display dash, in either case, and
     *  tolerates ordinary dash look-alikes and underscores. Rejects anything that is
     *  not exactly eight characters of the agreed alphabet — that includes O/0, I/1
     *  and L typed by hand, which collapsing would silently change into a different code. */
    public static String normalise(String s) {
        if (s == null) return null;
        StringBuilder out = new StringBuilder(8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Whitespace and dashes are dropped anywhere in the input, not just in the middle, so
            // wrzk 47-28 folds to WRZK4728.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c) || isDash(c)) continue;
            out.append(Character.toUpperCase(c));
        }
        // Length is checked after stripping, so extra or missing characters fail before the
        // alphabet check. A typed O or 1 then fails that check instead of being mapped to another
        // character.
        if (out.length() != 8) return null;
        for (int i = 0; i < 8; i++) {
            if (ALPHABET.indexOf(out.charAt(i)) < 0) return null;
        }
        return out.toString();
    }

    /** 4+4 with a dash, the form shown on the phone: WRZK-4728. */
    public static String display(String code) {
        // Null, or a code of any other length, is returned unchanged rather than split.
        if (code == null || code.length() != 8) return code;
        return code.substring(0, 4) + "-" + code.substring(4);
    }

    /**
     * Underscore is treated like a dash, so WRZK_4728 also normalises.
     */
    private static boolean isDash(char c) {
        return c == '-'                 // hyphen-minus
            || c == '‐'            // hyphen
            || c == '‑'            // non-breaking hyphen
            || c == '‒'            // figure dash
            || c == '–'            // en dash
            || c == '—'            // em dash
            || c == '−'            // minus sign
            || c == '_';
    }
}
