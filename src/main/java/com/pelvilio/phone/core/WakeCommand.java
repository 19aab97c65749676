package com.pelvilio.phone.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** Listening Mode: turns a wake-phrase + spoken-command utterance into a voice
 *  turn for the wake phrase's Hub thread, or a text-message draft request. */
public final class WakeCommand {

    private WakeCommand() {}

    /** Wake -> pending voice turn. Dots route as {@code dot}; the gbot1 entry targets
     *  its dedicated DM instead of the route's thread; everything else is a thread.
     *  Returns null with no usable target. */
    public static Pending pending(Hub.Route r, long atMs) {
        if (r == null || !r.ok || r.entry == null) return null;
        // The gbot1 entry's fixed DM target replaces the route's threadId even when that is null.
        // Such a wake is never dropped for lack of a thread.
        String tid = ROUTE_GBOT1.equals(r.entry.route) ? GBOT1_TARGET : r.threadId;
        // Only a dot route may go on with a null target. Any other route without one yields no
        // pending wake.
        if (tid == null && !"dot".equals(r.route)) return null;
        // Dot is tested on r.route and gbot1 on r.entry.route. A dot route whose entry is gbot1
        // therefore reports "dot" but still carries the DM target.
        return new Pending(r.entry.id, r.entry.phrase, r.entry.label, tid,
                        "dot".equals(r.route) ? "dot"
                                : ROUTE_GBOT1.equals(r.entry.route) ? ROUTE_GBOT1 : "thread",
                        atMs);
    }

    /** A wake claims an utterance heard between 3 s before it and 12 s after it;
     *  a pending wake expires after {@value #EXPIRE_MS} ms. */
    public static final long CLAIM_BEFORE_MS = 3000L;
    public static final long CLAIM_AFTER_MS = 12000L;
    /**
     * Keep EXPIRE_MS at least CLAIM_AFTER_MS, or a wake expires while utterances inside its claim
     * window can still be claimed.
     */
    public static final long EXPIRE_MS = 15000L;

    /**
     * LEAD entries and the "PLEASE" check must be upper case, because tokens come from
     * normalizePhrase, which upper-cases.
     */
    private static final Set<String> LEAD =
            new HashSet<>(Arrays.asList("HEY", "HI", "OK", "OKAY",
                    "YO", "AND", "UM", "UH", "SO"));

    /** Strip leading addressing filler and the wake label, plus any filler or
     *  "please" right after it: "hey Dot, status" and "Dot status" both become
     *  "status". Returns empty when the label isn't spoken up front. */
    public static String stripName(String said, String label) {
        List<String> s = new ArrayList<>(Arrays
                .asList(WakeWords.normalizePhrase(said).split(" ")));
        // An empty or punctuation-only utterance splits to one empty token. Removing it leaves an
        // empty list, so the result is "".
        s.removeIf(String::isEmpty);
        List<String> name = new ArrayList<>(Arrays
                .asList(WakeWords.spokenForm(label).split(" ")));
        // The squashed form also matches transcripts that join or split the label differently. For
        // label "GBot" the spoken form is "G BOT" and the squashed form is "GBOT", so "g bot",
        // "gbot" and "gb ot" all match.
        String squashed = WakeWords.normalizePhrase(label).replace(" ", "");
        int i = 0;
        while (i < s.size() && LEAD.contains(s.get(i))) i++; // eat "hey"/"okay"/"and um"...
        int drop;
        // Match the spoken label run, the label squashed into one token, or the
        // squashed label split across two tokens.
        if (matchAt(s, i, name)) drop = name.size();
        else if (i < s.size() && s.get(i).equals(squashed)) drop = 1;
        else if (i + 1 < s.size()
                && (s.get(i) + s.get(i + 1)).equals(squashed)) drop = 2;
        else return ""; // label not spoken up front -> no command rides along
        // Example: "Hey Dot, please check status" becomes HEY DOT PLEASE CHECK STATUS. HEY is
        // skipped, DOT is dropped and PLEASE is skipped, giving "check status".
        int j = i + drop;
        while (j < s.size() && (s.get(j).equals("PLEASE") || LEAD.contains(s.get(j)))) j++;
        return String.join(" ", s.subList(j, s.size())).toLowerCase(Locale.ROOT);
    }

    private static boolean matchAt(List<String> s, int i, List<String> seq) {
        // The bounds check comes first, so a label longer than the remaining words fails instead
        // of indexing past the end.
        if (i + seq.size() > s.size()) return false;
        for (int k = 0; k < seq.size(); k++) if (!s.get(i + k).equals(seq.get(k))) return false;
        return true;
    }

    /** Enough for a command: at least two words left after the name. */
    public static boolean enough(String afterName) {
        // "status" alone is not enough, but "check status" is. The trim keeps a leading space from
        // producing an empty first word.
        return afterName != null && !afterName.trim().isEmpty()
                && afterName.trim().split("\\s+").length >= 2;
    }

    /** Voice text -> intent. Only an explicit text-message opener is an action; the
     *  rest is a question. Extraction is best-effort and never throws. */
    public static Intent parse(String spoken) {
        String s = spoken == null ? "" : spoken.trim().toLowerCase(Locale.ROOT);
        String rest = null;
        // The first matching opener wins, so longer openers must come before their prefixes ("text
        // message " before "text ").
        for (String op : new String[]{"send a text message to ", "send a text to ",
                "send text to ", "text message ", "text ", "message ", "send a message to "})
            if (s.startsWith(op)) { rest = s.substring(op.length()).trim(); break; }
        // No opener, or an opener with nothing after it, gives an ask that carries the whole
        // lower-cased utterance.
        if (rest == null || rest.isEmpty()) return new Intent("ask", null, s);
        // Drops the "to" left over by "text to mom ..." or "message to ...".
        if (rest.startsWith("to ")) rest = rest.substring(3);
        String[] seps = {" saying ", " that says ", " that ", " to say ", ": ", ", "};
        int cut = -1, take = 0;
        for (String sep : seps) {
            int i = rest.indexOf(sep);
            // The earliest separator wins, and one at index 0 is ignored so the contact is never
            // empty. In "mom saying hi, thanks", " saying " at 3 beats ", " at 13, giving contact
            // "mom" and body "hi, thanks".
            if (i > 0 && (cut < 0 || i < cut)) { cut = i; take = sep.length(); }
        }
        String contact, body;
        if (cut > 0) { contact = rest.substring(0, cut).trim();
            body = rest.substring(cut + take).trim(); }
        else { String[] sp = rest.split("\\s+", 2); contact = sp[0];
            body = sp.length > 1 ? sp[1] : ""; }
        // In "mom i'll be late, sorry", the ", " cut gives a four-word contact. The fallback
        // yields contact "mom" and body "i'll be late, sorry".
        if (contact.split("\\s+").length > 3) { // "text mom I'll be" with no separator
            String[] sp = rest.split("\\s+", 2); contact = sp[0];
            body = sp.length > 1 ? sp[1] : "";
        }
        return new Intent("text", contact, body);
    }

    public static final class Intent {
        public final String kind;    // "text" | "ask"
        public final String contact; // as heard
        public final String body;    // as heard
        Intent(String k, String c, String b) { kind = k; contact = c; body = b; }
    }

    /** The turn text sent to the agent for this wake. */
    public static String message(Pending p, String said, String name, long heardAtMs,
                                 TimeZone tz) {
        Intent intent = parse(said);
        // A new formatter is made per call because SimpleDateFormat holds mutable state. Locale.US
        // fixes digits and zone names.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm zzz", Locale.US);
        f.setTimeZone(tz);
        StringBuilder sb = new StringBuilder()
                .append("Voice command for ").append(p.label)
                .append(" from Jordan's phone ").append(name)
                .append(" (Listening Mode, wake word \"").append(p.phrase)
                .append("\", heard ").append(f.format(new Date(heardAtMs)))
                .append("; on-phone transcript, may contain errors; no screen was opened on the phone).\n")
                .append("Jordan said: \"").append(said).append("\"\n");
        // Draft instructions are added only for a text intent. An ask gets just the transcript and
        // the reply guidance.
        if ("text".equals(intent.kind)) {
            sb.append("Intent: text message. Contact as heard: \"").append(intent.contact)
                    .append("\". Message as heard: \"").append(intent.body).append("\".\n")
                    .append("Draft it for Jordan's OK (look up the contact; if more than one match, ask). Never send without his confirmation.\n");
        }
        return sb.append("Jordan hears your answer read aloud on his phone, so reply in a few short plain sentences.")
                .toString();
    }

    public static Map<String, Object> ask(Pending p, String message) {
        Map<String, Object> b = Json.map(
                "text", message,
                "source", "listening-mode");
        // A null thread id (dot routes) leaves thread_id out of the map entirely.
        if (p.threadId != null) b.put("thread_id", p.threadId);
        return b;
    }

    /** The gbot1 route entry and the DM it targets instead of a thread id. */
    public static final String ROUTE_GBOT1 = "gbot1";
    public static final String GBOT1_TARGET = "dm:grok-bot-gbot1";

    /** How long Listening Mode waits for the answer. */
    public static final long WAIT_MS = 600_000L;

    public static final class Pending {
        public final String wakeId, phrase, label;
        public final String threadId; // may be null for dot routes
        public final String route;    // "dot" | "gbot1" | "thread"
        public final long atMs;
        public Pending(String wakeId, String phrase, String label, String threadId,
                       String route, long atMs) {
            this.wakeId = wakeId; this.phrase = phrase; this.label = label;
            this.threadId = threadId; this.route = route; this.atMs = atMs;
        }
        /** Does this wake claim an utterance heard over [startMs, endMs]? True when
         *  that span overlaps 3 s before the wake to 12 s after it. */
        public boolean claims(long startMs, long endMs) {
            // The overlap test is inclusive. For a wake at 10 000, an utterance at 6 000–7 000 is
            // claimed, and so is one starting at 22 000, but not one starting at 22 001.
            return endMs >= atMs - CLAIM_BEFORE_MS && startMs <= atMs + CLAIM_AFTER_MS;
        }
        /**
         * The comparison is strict: at exactly atMs + 15 000 the wake is still pending.
         */
        public boolean expired(long nowMs) { return nowMs - atMs > EXPIRE_MS; }
    }

    /** What came back from one wake's turn; {@link #spoken} is what the phone says. */
    public static final class Outcome {
        public final String label;
        public final boolean deliveredOnly; // the answer lands in the agent's own app
        public final String turn;           // hub turn id; empty = nothing was handed over
        public String status = "";
        public String reply = "";
        public String error = "";
        Outcome(String label, boolean deliveredOnly, String turn) {
            this.label = label; this.deliveredOnly = deliveredOnly; this.turn = turn;
        }
        /** Delivered with no turn id means there is nothing to wait for. */
        public static Outcome start(String label, boolean delivered, String turn) {
            if (turn == null) turn = "";
            // A null turn becomes "", so waiting() and state() never see null. Delivered with a
            // turn id is not deliveredOnly, because there is a turn to wait for.
            return new Outcome(label, delivered && turn.isEmpty(), turn);
        }
        /** Is a turn still open (handed over and not yet done, errored or stopped)? */
        public boolean waiting() {
            // "done", "error" and "stopped" are terminal. Any other status, including "", keeps
            // waiting while a turn id exists.
            return !turn.isEmpty() && !"done".equals(status) && !"error".equals(status)
                    && !"stopped".equals(status);
        }
        /** A Hub turn event: any non-empty field overwrites the stored one. */
        public void update(String st, String rep, String err) {
            // Null or empty fields never clear a stored value, so a later status-only event keeps
            // an earlier reply.
            if (st != null && !st.isEmpty()) status = st;
            if (rep != null && !rep.isEmpty()) reply = rep;
            if (err != null && !err.isEmpty()) error = err;
        }
        public String state() {
            // The order sets precedence: a reply is spoken even if status is "error", and any
            // unknown status falls through to "timeout".
            if (deliveredOnly) return "delivered-no-turn";
            if (!reply.isEmpty()) return "spoken-reply";
            if ("error".equals(status)) return "error";
            if ("stopped".equals(status)) return "stopped";
            if ("done".equals(status)) return "no-reply"; // finished without saying anything
            return "timeout";
        }
        /** What the phone says for this outcome. Reply-less outcomes speak the label
         *  and a fixed phrase only, never the error text. */
        public String spoken() {
            switch (state()) {
                case "spoken-reply": return reply;
                case "delivered-no-turn":
                    return "Sent to " + label + ". Its answer arrives in its own app; this phone can't read it out yet.";
                case "error": return label + " ran into a problem and didn't answer.";
                case "no-reply": return label + " finished without a reply.";
                case "stopped": return label + " stopped before answering.";
                default: return "No answer from " + label + " yet. It's still working on it.";
            }
        }
    }
}
