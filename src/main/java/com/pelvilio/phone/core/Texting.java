package com.pelvilio.phone.core;

import java.util.List;
import java.util.Map;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class Texting {
    private Texting() {}
    public static final class Contact {
        public final String name, number, type;
        public Contact(String name, String number, String type) { this.name = name; this.number = number; this.type = type; }
    }
    public static final class Resolve {
        public final Contact chosen = null; public final String number = null;
        public final List<Contact> matches = null; public final String error = null;
    }
    public static String checkText(String text, boolean required) { throw new UnsupportedOperationException(); }
    public static String describeMatches(List<Contact> list) { throw new UnsupportedOperationException(); }
    public static Resolve resolve(String to, String name, List<Contact> book) { throw new UnsupportedOperationException(); }
    public static boolean validNumber(String n) { throw new UnsupportedOperationException(); }
    public static String normalizeNumber(String n) { throw new UnsupportedOperationException(); }
    public static Map<String, Object> matchMap(Contact c) { throw new UnsupportedOperationException(); }
}
