package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Turns an assistant's reply into sentences ready to speak: markdown marks, code blocks,
 *  web addresses and emoji are taken out, and the text is split at sentence ends and line
 *  breaks, with overlong pieces cut at a comma or a space. PURE. */
public final class SpeechClean {

    /** A piece longer than this is cut, so the voice starts soon and never gets a wall of text. */
    static final int MAX_PIECE = 300;

    private static final Pattern FENCE = Pattern.compile("(?s)```.*?(```|$)");
    private static final Pattern IMAGE = Pattern.compile("!\\[[^\\]]*\\]\\([^)]*\\)");
    private static final Pattern LINK = Pattern.compile("\\[([^\\]]*)\\]\\([^)]*\\)");
    private static final Pattern URL = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+");
    /** Headings, quotes and list bullets at the start of a line. */
    private static final Pattern LINE_MARK =
            Pattern.compile("(?m)^[ \\t]*(?:#{1,6}[ \\t]+|>[ \\t]?|[-*+•][ \\t]+|\\d{1,3}[.)][ \\t]+)");
    private static final Pattern EMPHASIS = Pattern.compile("\\*+|__|~~|`");
    /** A sentence ends at . ! ? or … (and any closing quote or bracket) before a space. */
    private static final Pattern END = Pattern.compile("(?<=[.!?…][\"'”’)\\]]?)\\s+");
    /** Short words whose dot does not end a sentence. */
    private static final Pattern ABBREV =
            Pattern.compile("(?i)(?:^|.*\\s)(?:mr|mrs|ms|dr|st|vs|etc|e\\.g|i\\.e)\\.$");

    private SpeechClean() {}

    /** The reply cleaned and split into sentences; empty when nothing in it is speakable. */
    public static List<String> splitSentences(String reply) {
        List<String> out = new ArrayList<>();
        if (reply == null) return out;
        String t = FENCE.matcher(reply).replaceAll("\n");
        t = IMAGE.matcher(t).replaceAll("");
        t = LINK.matcher(t).replaceAll("$1");
        t = URL.matcher(t).replaceAll("");
        t = LINE_MARK.matcher(t).replaceAll("");
        t = EMPHASIS.matcher(t).replaceAll("");
        t = dropEmoji(t).replace('|', ' ');
        for (String line : t.split("\\n")) {
            String pending = "";
            for (String s : END.split(line.replaceAll("\\s+", " ").trim())) {
                pending = pending.isEmpty() ? s : pending + " " + s;
                if (ABBREV.matcher(pending).matches()) continue;
                add(out, pending);
                pending = "";
            }
            add(out, pending);
        }
        return out;
    }

    /** Adds a piece if it has a letter or a digit, first cutting off heads of at most
     *  MAX_PIECE chars: at the last comma past the middle, else at the last space. */
    private static void add(List<String> out, String s) {
        s = s.trim();
        while (s.length() > MAX_PIECE) {
            int comma = s.lastIndexOf(", ", MAX_PIECE - 2);
            if (comma >= MAX_PIECE / 2) {
                keep(out, s.substring(0, comma + 1));
                s = s.substring(comma + 2).trim();
            } else {
                int space = s.lastIndexOf(' ', MAX_PIECE);
                int cut = space > 0 ? space : MAX_PIECE;
                keep(out, s.substring(0, cut));
                s = s.substring(cut).trim();
            }
        }
        keep(out, s);
    }

    private static void keep(List<String> out, String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetterOrDigit(s.charAt(i))) {
                out.add(s.trim());
                return;
            }
        }
    }

    /** Drops emoji and other pictographs, with their joiners, variation selectors and skin
     *  tones. */
    private static String dropEmoji(String s) {
        StringBuilder b = new StringBuilder(s.length());
        s.codePoints().forEach(cp -> {
            // Symbols from the arrows block up are pictographs; ° or © below it are read aloud.
            boolean picture = cp >= 0x2190 && Character.getType(cp) == Character.OTHER_SYMBOL;
            boolean joiner = cp == 0x200D || (cp >= 0xFE00 && cp <= 0xFE0F)
                    || (cp >= 0x1F3FB && cp <= 0x1F3FF);
            if (!picture && !joiner) {
                b.appendCodePoint(cp);
            }
        });
        return b.toString();
    }
}
