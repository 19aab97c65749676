package com.pelvilio.phone.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** The rules behind texting, calling and contact lookup: what text may be sent, what a
 *  phone number is, and who a name means in the address book. The address book itself is
 *  read by the caller. PURE. */
public final class Texting {

    /** Ten SMS parts' worth; longer is not a text message. */
    static final int MAX_TEXT = 1600;
    /** How many candidates describeMatches names before "and N more". */
    static final int LISTED = 5;

    /** Spaces, dots, dashes and brackets people write numbers with. */
    private static final Pattern FORMATTING = Pattern.compile("[\\s\\u00A0().-]");
    /** An optional +, then 3 (short codes) to 15 (the international maximum) digits. */
    private static final Pattern NUMBER = Pattern.compile("^\\+?\\d{3,15}$");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private Texting() {}

    /** One phone entry of the address book. type is a short label such as "mobile", or "". */
    public static final class Contact {
        public final String name, number, type;

        public Contact(String name, String number, String type) {
            this.name = name;
            this.number = number;
            this.type = type;
        }
    }

    /** Who a request means. On success chosen may be null (a number nobody in the book has)
     *  and number is normalised; otherwise error says why, and matches holds the candidates
     *  when there were several (empty when there were none). */
    public static final class Resolve {
        public final Contact chosen;
        public final String number;
        public final List<Contact> matches;
        public final String error;

        private Resolve(Contact chosen, String number, List<Contact> matches, String error) {
            this.chosen = chosen;
            this.number = number;
            this.matches = Collections.unmodifiableList(matches);
            this.error = error;
        }

        static Resolve fail(String error, List<Contact> matches) {
            return new Resolve(null, null, matches, error);
        }
    }

    /** null when the text may go out, else what is wrong in plain words. A draft may be empty,
     *  so required is false there. */
    public static String checkText(String text, boolean required) {
        String t = text == null ? "" : text;
        if (required && t.trim().isEmpty()) return "The text is empty.";
        if (t.length() > MAX_TEXT) return "The text is too long (over " + MAX_TEXT + " characters).";
        return null;
    }

    /** The candidates for a "which one?" question, e.g.
     *  "Which one: Anna Lee (mobile, +15551234567), Anna Smith (5559876543)?". */
    public static String describeMatches(List<Contact> list) {
        StringBuilder b = new StringBuilder("Which one: ");
        for (int i = 0; i < list.size() && i < LISTED; i++) {
            Contact c = list.get(i);
            if (i > 0) b.append(", ");
            b.append(c.name == null ? "(no name)" : c.name).append(" (");
            if (c.type != null && !c.type.isEmpty()) b.append(c.type).append(", ");
            b.append(shown(c)).append(')');
        }
        if (list.size() > LISTED) b.append(" and ").append(list.size() - LISTED).append(" more");
        return b.append('?').toString();
    }

    /** Picks the recipient. A valid number in {@code to} is used as it is (named when the book
     *  has it). Otherwise {@code name}, or failing that {@code to}, is looked up: exact names
     *  first, else names whose words start with the words asked for. */
    public static Resolve resolve(String to, String name, List<Contact> book) {
        String t = to == null ? "" : to.trim();
        String n = name == null ? "" : name.trim();
        List<Contact> none = new ArrayList<>();
        if (!t.isEmpty() && validNumber(t)) {
            String number = normalizeNumber(t);
            for (Contact c : book) {
                if (number.equals(normalizeNumber(c.number))) return new Resolve(c, number, none, null);
            }
            return new Resolve(null, number, none, null);
        }
        String q = n.isEmpty() ? t : n;
        if (q.isEmpty()) return Resolve.fail("Say who it is for: a name or a phone number.", none);

        String want = fold(q);
        List<Contact> exact = new ArrayList<>(), partial = new ArrayList<>();
        for (Contact c : book) {
            String have = fold(c.name == null ? "" : c.name);
            if (have.equals(want)) addOnce(exact, c);
            else if (wordsStart(have, want)) addOnce(partial, c);
        }
        List<Contact> found = exact.isEmpty() ? partial : exact;
        if (found.isEmpty()) return Resolve.fail("No contact matches \"" + q + "\".", none);
        if (found.size() > 1) {
            return Resolve.fail("Several contacts match \"" + q + "\".", found);
        }
        Contact c = found.get(0);
        String number = normalizeNumber(c.number);
        if (number == null) {
            return Resolve.fail("The number saved for " + c.name + " (" + c.number
                    + ") cannot be used.", none);
        }
        return new Resolve(c, number, none, null);
    }

    /** Is this a phone number once its formatting is taken out? */
    public static boolean validNumber(String n) {
        return normalizeNumber(n) != null;
    }

    /** The number without formatting ("+1 (555) 123-4567" gives "+15551234567"), or null
     *  when it is not a phone number. */
    public static String normalizeNumber(String n) {
        if (n == null) return null;
        String s = FORMATTING.matcher(n).replaceAll("");
        return NUMBER.matcher(s).matches() ? s : null;
    }

    /** One candidate row for contact_lookup: name, number and type when there is one. */
    public static Map<String, Object> matchMap(Contact c) {
        Map<String, Object> m = Json.map("name", c.name, "number", shown(c));
        if (c.type != null && !c.type.isEmpty()) m.put("type", c.type);
        return m;
    }

    private static String shown(Contact c) {
        String n = normalizeNumber(c.number);
        return n != null ? n : c.number;
    }

    /** A contact listed twice with the same number counts once. */
    private static void addOnce(List<Contact> list, Contact c) {
        for (Contact o : list) if (dedupKey(o).equals(dedupKey(c))) return;
        list.add(c);
    }

    private static String dedupKey(Contact c) {
        return fold(c.name == null ? "" : c.name) + "|" + shown(c);
    }

    /** Does every word asked for start a word of the name? */
    private static boolean wordsStart(String have, String want) {
        String[] words = have.split(" ");
        for (String w : want.split(" ")) {
            boolean hit = false;
            for (String h : words) hit |= h.startsWith(w);
            if (!hit) return false;
        }
        return true;
    }

    /** Lower case, no accents, single spaces: "  José  Díaz" gives "jose diaz". */
    private static String fold(String s) {
        String d = MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD)).replaceAll("");
        return d.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", " ");
    }
}
