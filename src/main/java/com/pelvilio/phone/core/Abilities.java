package com.pelvilio.phone.core;

/** The switches that say what assistants may do on this phone, with their labels. PURE. */
public final class Abilities {

    private Abilities() {}

    /** Every switch id, in the order the panel lists them. */
    public static final String[] ALL = {
        "clipboard", "ambient", "shared", "codes", "record",
        "screen", "notifications", "messages", "files",
    };

    /** The plain-words label for a switch; the id itself for an unknown one. */
    public static String label(String id) {
        switch (id) {
            case "clipboard": return "Clipboard";
            case "ambient": return "Listening Mode";
            case "shared": return "Shared listening";
            case "codes": return "Security codes";
            case "record": return "Screen recording";
            case "screen": return "Screen control";
            case "notifications": return "Notifications";
            case "messages": return "Text messages";
            case "files": return "Files";
            default: return id;
        }
    }
}
