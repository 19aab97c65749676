package com.pelvilio.phone.core;

import java.util.Locale;
import java.util.regex.Pattern;

/** Hides a text that looks like a security code (a one-time password, a login or
 *  verification code) unless the owner turned Security codes on. The text tools compare the
 *  result with {@link #HIDDEN}, so that text must not change. PURE. */
public final class CodeMask {

    public static final String HIDDEN = "[hidden: looks like a security code]";

    /** The whole text is a code: 4 to 8 digits, maybe split once ("123 456", "123-456"),
     *  maybe with a letter prefix ("G-123456"). */
    private static final Pattern BARE =
            Pattern.compile("^(?:[A-Za-z]{1,3}-)?(?:\\d{4,8}|\\d{3,4}[ -]\\d{3,4})$");
    /** A code inside a longer text; digits that are part of a longer number do not count. */
    private static final Pattern CODE =
            Pattern.compile("(?<![\\d+])(?:\\d{4,8}|\\d{3,4}[ -]\\d{3,4})(?!\\d)");
    /** Words that come with a code. */
    private static final Pattern WORDS = Pattern.compile(
            "\\b(?:codes?|otp|passcode|password|pin|verification|verify|2fa|one[- ]time"
                    + "|authenticat\\w*|log ?in|sign[- ]?in|security)\\b");

    private CodeMask() {}

    /** The text, or {@link #HIDDEN} when codes are not allowed and it looks like a code.
     *  The decision rests on the text alone, so a code is hidden whoever sent it. */
    public static String mask(boolean codesAllowed, String sender, String text) {
        if (codesAllowed || text == null) return text;
        String t = text.trim();
        if (BARE.matcher(t).matches()) return HIDDEN;
        if (WORDS.matcher(t.toLowerCase(Locale.ROOT)).find() && CODE.matcher(t).find()) return HIDDEN;
        return text;
    }
}
