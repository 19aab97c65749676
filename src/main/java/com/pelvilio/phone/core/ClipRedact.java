package com.pelvilio.phone.core;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a clipboard item sends to the computer. Text that looks like a secret (a password, a
 *  key or token, a card number, a security code, or anything the copying app marked
 *  sensitive) is never sent: only a note that says what it looked like goes out. PURE. */
public final class ClipRedact {

    private static final Pattern PRIVATE_KEY =
            Pattern.compile("-----BEGIN [A-Z0-9 ]*PRIVATE KEY-----");
    /** Common access-key and token shapes: API keys, GitHub, Slack and AWS keys, JWTs. */
    private static final Pattern TOKEN = Pattern.compile(
            "\\b(?:sk-[A-Za-z0-9_-]{20,}|gh[pousr]_[A-Za-z0-9]{30,}|github_pat_\\w{20,}"
                    + "|xox[abprs]-[A-Za-z0-9-]{10,}|AKIA[0-9A-Z]{16}|AIza[0-9A-Za-z_-]{35}"
                    + "|eyJ[\\w-]{8,}\\.eyJ[\\w-]{8,}\\.[\\w-]+)");
    /** "password: …", "api_key=…" and the like. */
    private static final Pattern LABELLED = Pattern.compile(
            "(?i)\\b(?:pass(?:word)?|pwd|secret|api[_-]?key|token)\\s*[:=]\\s*\\S");
    /** 13 to 19 digits, maybe grouped by spaces or dashes. */
    private static final Pattern CARD = Pattern.compile("(?<!\\d)\\d(?:[ -]?\\d){12,18}(?!\\d)");
    /** A web address, a mail address or a file name, which mix characters too. */
    private static final Pattern ADDRESS =
            Pattern.compile("://|^[^@]+@[^@]+\\.[A-Za-z]{2,}$|\\.[A-Za-z]{2,4}$");

    private ClipRedact() {}

    /** The /clip item: {text, source, at, chars, hidden, why?}. When hidden, text is only a
     *  note; chars always counts the real text in code points. */
    public static Map<String, Object> item(String text, boolean sensitive, String source, long nowMs) {
        String why = secret(text, sensitive);
        boolean hidden = !why.isEmpty();
        Map<String, Object> m = Json.map(
                "text", hidden ? "[hidden: looks like " + why + "]" : text,
                "source", source,
                "at", nowMs,
                "chars", (long) text.codePointCount(0, text.length()),
                "hidden", hidden);
        if (hidden) m.put("why", why);
        return m;
    }

    /** What secret the text looks like, as words that follow "it looked like"; "" when none. */
    public static String secret(String text, boolean sensitive) {
        if (sensitive) return "something the copying app marked sensitive";
        if (text == null) return "";
        String t = text.trim();
        if (PRIVATE_KEY.matcher(t).find()) return "a private key";
        if (TOKEN.matcher(t).find()) return "an access key or token";
        if (LABELLED.matcher(t).find()) return "a password";
        Matcher card = CARD.matcher(t);
        while (card.find()) {
            if (luhn(card.group())) return "a card number";
        }
        if (CodeMask.HIDDEN.equals(CodeMask.mask(false, "", t))) return "a security code";
        if (passwordLike(t)) return "a password";
        return "";
    }

    /** One word of 8 to 64 characters that mixes at least three of lower case, upper case,
     *  digits and symbols, and is not an address or a file name. */
    private static boolean passwordLike(String t) {
        if (t.length() < 8 || t.length() > 64 || ADDRESS.matcher(t).find()) return false;
        boolean lower = false, upper = false, digit = false, symbol = false;
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (Character.isWhitespace(c)) return false;
            if (Character.isLowerCase(c)) lower = true;
            else if (Character.isUpperCase(c)) upper = true;
            else if (Character.isDigit(c)) digit = true;
            else symbol = true;
        }
        return (lower ? 1 : 0) + (upper ? 1 : 0) + (digit ? 1 : 0) + (symbol ? 1 : 0) >= 3;
    }

    /** The card-number checksum over the digits of s. */
    private static boolean luhn(String s) {
        int sum = 0;
        boolean twice = false;
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') continue;
            int d = c - '0';
            if (twice && (d *= 2) > 9) d -= 9;
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
