package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/** The wake-word table ("hub"): its entries, their normalisation and the routing
 *  of a spotted keyword to a thread or to Dot. PURE. */
public final class Hub {

    private Hub() {}

    /** How many wake words the table holds; the phone's own Dot takes a slot too. */
    public static final int MAX_ENTRIES = 8;
    public static final double DEFAULT_THRESHOLD = 0.15;
    public static final double DEFAULT_BOOST = 1.5;
    /** The phone's own Dot entry. */
    public static final String DOT_ID = "dot";

    /** One wake word. threadId null means "the last thread". */
    public static final class Entry {
        public final String id, phrase, label, threadId, route;
        public final double threshold, boost;
        public final boolean enabled;

        public Entry(String id, String phrase, String label, String threadId, String route,
                     double threshold, double boost, boolean enabled) {
            this.id = id;
            this.phrase = phrase;
            this.label = label;
            this.threadId = threadId;
            this.route = route;
            this.threshold = threshold;
            this.boost = boost;
            this.enabled = enabled;
        }

        public Map<String, Object> toMap() {
            return Json.map("id", id, "phrase", phrase, "label", label, "threadId", threadId,
                    "route", route, "threshold", threshold, "boost", boost, "enabled", enabled);
        }
    }

    /** The whole table: on or off, and its entries in order. */
    public static final class Settings {
        public final boolean enabled;
        public final List<Entry> entries;

        public Settings(boolean enabled, List<Entry> entries) {
            this.enabled = enabled;
            this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
        }

        public Map<String, Object> toMap() {
            List<Object> rows = new ArrayList<>();
            for (Entry e : entries) rows.add(e.toMap());
            return Json.map("version", 1L, "enabled", enabled, "entries", rows);
        }
    }

    /** Where a spotted keyword goes. ok false carries a reason in plain words. */
    public static final class Route {
        public final boolean ok;
        public final String reason;
        public final Entry entry;
        public final String threadId;
        public final String route;

        Route(boolean ok, String reason, Entry entry, String threadId, String route) {
            this.ok = ok;
            this.reason = reason;
            this.entry = entry;
            this.threadId = threadId;
            this.route = route;
        }

        static Route fail(String reason) {
            return new Route(false, reason, null, null, null);
        }
    }

    /** Anything (null, a parsed JSON value, a toMap() round trip) as a valid table: off and
     *  empty by default; entries without a speakable phrase are dropped, and at most
     *  {@link #MAX_ENTRIES} are kept. */
    public static Settings normalize(Object raw) {
        if (!(raw instanceof Map)) return new Settings(false, Collections.<Entry>emptyList());
        Map<?, ?> m = (Map<?, ?>) raw;
        List<Entry> entries = new ArrayList<>();
        Object list = m.get("entries");
        if (list instanceof List) for (Object o : (List<?>) list) {
            if (entries.size() >= MAX_ENTRIES) break;
            if (!(o instanceof Map)) continue;
            Map<?, ?> e = (Map<?, ?>) o;
            String phrase = str(e.get("phrase"), 40);
            if (WakeWords.normalizePhrase(phrase).isEmpty()) continue;
            String id = Json.str(e, "id", "");
            if (!WakeWords.WAKE_ID.matcher(id).matches()) id = slugFor(phrase);
            String label = str(e.get("label"), 60);
            String thread = str(e.get("threadId"), 80);
            String route = Json.str(e, "route", "local");
            if (!"dot".equals(route) && !"gbot1".equals(route)) route = "local";
            entries.add(new Entry(id, phrase, label.isEmpty() ? phrase : label,
                    thread.isEmpty() ? null : thread, route,
                    real(e.get("threshold"), DEFAULT_THRESHOLD, 0.01, 0.99),
                    real(e.get("boost"), DEFAULT_BOOST, 0.5, 4.0),
                    Json.bool(e, "enabled", true)));
        }
        return new Settings(Json.bool(m, "enabled", false), entries);
    }

    /** The table with the phone's own Dot entry added (dotOn) or dropped. It returns the
     *  SAME instance when Dot can't be added: no free slot, or "Dot" already taken. */
    public static Settings withPhoneDot(Settings s, boolean dotOn) {
        List<Entry> rest = new ArrayList<>();
        for (Entry e : s.entries) {
            if (DOT_ID.equals(e.id) && "dot".equals(e.route)) continue;
            rest.add(e);
        }
        if (dotOn) {
            if (rest.size() >= MAX_ENTRIES) return s;
            for (Entry e : rest) {
                if (DOT_ID.equals(e.id) || "DOT".equals(WakeWords.spokenForm(e.phrase))) return s;
            }
            rest.add(new Entry(DOT_ID, "Dot", "Dot", null, "dot",
                    DEFAULT_THRESHOLD, DEFAULT_BOOST, true));
        } else if (rest.size() == s.entries.size()) {
            return s;
        }
        return new Settings(s.enabled, rest);
    }

    /** The spotter's specs for the enabled entries. */
    public static List<WakeWords.Spec> wakeSpecs(Settings s) {
        List<WakeWords.Spec> out = new ArrayList<>();
        for (Entry e : s.entries) {
            if (e.enabled) out.add(new WakeWords.Spec(e.id, e.phrase, e.boost, e.threshold));
        }
        return out;
    }

    /** A spotted keyword (an entry id) to its entry and target. A thread entry without a
     *  thread of its own goes to lastThreadId (null: the last thread); a target that
     *  {@code busy} accepts is refused. */
    public static Route routeWake(Settings s, String keyword, String lastThreadId,
                                  Predicate<String> busy) {
        Entry hit = null;
        for (Entry e : s.entries) {
            if (e.id.equals(keyword)) {
                hit = e;
                break;
            }
        }
        if (hit == null) return Route.fail("not in the wake word list");
        if (!hit.enabled) return Route.fail("\"" + hit.phrase + "\" is switched off");
        if ("dot".equals(hit.route)) return new Route(true, null, hit, null, "dot");
        String thread = hit.threadId != null ? hit.threadId : lastThreadId;
        if (thread != null && busy != null && busy.test(thread)) {
            return Route.fail("that thread is busy");
        }
        return new Route(true, null, hit, thread, hit.route);
    }

    /** A wake id for a phrase: [a-z0-9_], 1 to 32 characters. */
    public static String slugFor(String phrase) {
        String slug = WakeWords.normalizePhrase(phrase).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        if (slug.length() > 32) slug = slug.substring(0, 32);
        return slug.isEmpty() ? "wake" : slug;
    }

    /** A String value trimmed, without control characters, cut to max; "" otherwise. */
    static String str(Object v, int max) {
        if (!(v instanceof String)) return "";
        String s = ((String) v).replaceAll("\\p{Cntrl}", " ").trim();
        return s.length() > max ? s.substring(0, max).trim() : s;
    }

    private static double real(Object v, double def, double lo, double hi) {
        if (!(v instanceof Number)) return def;
        double d = ((Number) v).doubleValue();
        return Double.isNaN(d) ? def : Math.max(lo, Math.min(hi, d));
    }
}
