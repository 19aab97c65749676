/*
 * Keeps a bounded in-memory record of agent actions that holds at most MAX entries and drops the
 * oldest first. Every instance method synchronizes on the log, so adding, reading, saving and
 * loading can happen from different threads. save and load round-trip the entries as one JSON
 * object per line, using the short keys t, w, b and r.
 */
package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A short list of what the agent has done. */
public final class LogBook {

    public static final int MAX = 200;

    public static final class Entry {
        public final long timeMs;
        public final String what;      // tool name or audit marker
        public final long bytes;
        public final String refused;

        public Entry(long timeMs, String what, long bytes, String refused) {
            this.timeMs = timeMs;
            this.what = what;
            this.bytes = bytes;
            this.refused = refused;
        }

        Map<String, Object> toMap() {
            return Json.map("t", timeMs, "w", what, "b", bytes, "r", refused);
        }

        /**
         * Missing fields fall back to time 0, the name ?, zero bytes and a null refusal, so a
         * partial line still loads.
         */
        static Entry fromMap(Map<String, Object> m) {
            return new Entry(Json.num(m, "t", 0), Json.str(m, "w", "?"),
                Json.num(m, "b", 0), Json.str(m, "r", null));
        }
    }

    private final ArrayList<Entry> items = new ArrayList<>();

    public synchronized void add(Entry e) {
        // Adding the 201st entry drops the oldest one, so after any add the list holds the newest
        // MAX entries at most.
        items.add(e);
        while (items.size() > MAX) items.remove(0);
    }

    public synchronized List<Entry> newestFirst() {
        // Returns a reversed copy, so callers can walk it without holding the lock and without
        // seeing later adds.
        ArrayList<Entry> out = new ArrayList<>(items);
        Collections.reverse(out);
        return out;
    }

    public synchronized int size() { return items.size(); }

    public synchronized void clear() { items.clear(); }

    // Saved as JSON lines, one entry per line.
    public synchronized String save() {
        StringBuilder out = new StringBuilder();
        for (Entry e : items) {
            // Every line, including the last, ends with a newline, and an empty log saves as an
            // empty string.
            out.append(Json.write(e.toMap())).append('\n');
        }
        return out.toString();
    }

    public synchronized void load(String text) {
        // Loading replaces the current contents, and null text leaves the log empty.
        items.clear();
        if (text == null) return;
        // Lines are kept in file order, and the trim at the end keeps only the last MAX lines,
        // which matches the order that save writes them in.
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            try {
                items.add(Entry.fromMap(Json.parseObject(line)));
            } catch (RuntimeException ignored) {
                // An unreadable line is simply skipped.
            }
        }
        while (items.size() > MAX) items.remove(0);
    }

    /** Plain-words label for an audit row: the tool name and a short hint. */
    public static String describe(String tool, Map<String, Object> a) {
        if (tool == null) return "?";
        StringBuilder s = new StringBuilder(tool);
        String hint = null;
        // A tool that is not listed here gets no hint, so its label is just its name.
        switch (tool) {
            case "act": hint = Json.str(a, "do", null); break;
            case "record": hint = RecordPlan.seconds(a) + " s"; break;
            case "screen": hint = Json.bool(a, "image", false) ? "with picture" : null; break;
            case "notifications": hint = Json.str(a, "app", null); break;
            case "files_list":
            case "file_read": hint = Json.str(a, "path", null); break;
            case "files_search": hint = Json.str(a, "query", null); break;
            case "messages":
            case "apps":
                hint = Json.str(a, "search", null);
                if (hint == null) hint = Json.str(a, "from", null);
                break;
            case "run": {
                Object steps = a.get("steps");
                if (steps instanceof List) hint = ((List<?>) steps).size() + " steps";
                break;
            }
            // The clipboard text itself never reaches the label; only this fixed phrase does.
            case "clipboard_set": hint = "text not shown"; break;
        }
        if (hint != null && !hint.isEmpty()) {
            // Hints longer than 40 characters are cut to 40 plus an ellipsis. For example, act
            // with do set to open settings gives act · open settings.
            if (hint.length() > 40) hint = hint.substring(0, 40) + "…";
            s.append(" · ").append(hint);
        }
        return s.toString();
    }

    public static String size(long bytes) {
        // 1536 gives 1.5 KB and 1048576 gives 1.0 MB, and Locale.ROOT keeps the decimal point a
        // dot whatever the device language is.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1048576) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }
}
