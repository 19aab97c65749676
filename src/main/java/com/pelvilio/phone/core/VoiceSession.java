package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Protocol state for the assistant-page voice entry. The Android seam is the
 * AssistantMic interface.
 *
 * One live session at a time; intents, target checks, consume/ack identity
 * and the page claim all live here.
 */
public final class VoiceSession {

    /**
     * Wake may only resume when an intent is open and the page is not active,
     * starting, or owned by a recording.
     */
    public static boolean canResumeWake(boolean intentOpen, boolean pageActive,
            boolean pageStarting, boolean recOwner) {
        return intentOpen && !pageActive && !pageStarting && !recOwner;
    }

    public static final class Intent {
        public final String id, from, threadId; public final boolean dot;
        /** A dot intent is only valid if the phone really has a DOT binding. */
        public final boolean dotBound;
        Intent(String id, String from, String threadId, boolean dot, boolean dotBound) {
            this.id = id; this.from = from; this.threadId = threadId; this.dot = dot; this.dotBound = dotBound;
        }
    }

    /** Outcome of a session step. error != null => failure. */
    public static final class Result {
        /**
         * captureOnly is true when the session has neither a thread nor a dot.
         */
        public final String session, threadId; public final boolean dot, captureOnly; public final String error;
        Result(String session, String threadId, boolean dot, boolean captureOnly, String error) {
            this.session = session; this.threadId = threadId; this.dot = dot;
            this.captureOnly = captureOnly; this.error = error;
        }
        public boolean ok() { return error == null; }
        static Result fail(String code) { return new Result(null, null, false, false, code); }
    }

    private static final class Session {
        final String id, requestId; String threadId; boolean dot; boolean ended;
        /** Set when the page is shutting down. */
        boolean closing;
        /** The intent this session already adopted; never re-consumed. */
        String consumedIntent;
        Session(String id, String requestId) { this.id = id; this.requestId = requestId; }
    }

    private final AssistantMic mic;
    private final List<Intent> parked = new ArrayList<>();
    private Intent flushed;
    private Session live;
    /**
     * Session ids run vs_1, vs_2, ... and are never reused by this object.
     */
    private long ids;

    public VoiceSession(AssistantMic mic) {
        this.mic = mic;
    }

    public static final class Ready {
        public final boolean flushed; public final String intentId;
        Ready(boolean flushed, String intentId) { this.flushed = flushed; this.intentId = intentId; }
    }

    /** Adopts a known intent (or a bare overlay gesture) into the live session. */
    public synchronized Result adopt(String rawSource, String rawIntent, String rawRequest,
            String rawThread, boolean dot, boolean dotBound) {
        // Empty strings count as absent everywhere via nz().
        final String source = nz(rawSource);
        final String intentId = nz(rawIntent);
        final String requestId = nz(rawRequest);
        String threadId = nz(rawThread);
        // Only these two sources carry an intent. Overlay adopts without one; any other source
        // fails.
        final boolean intentMode = "assistant_shortcut".equals(source) || "wake".equals(source);
        boolean validatedIntent = false;
        if (intentMode) {
            // known() also accepts the id the live session already consumed, so a repeated adopt
            // passes here.
            if (intentId == null || !known(intentId)) return Result.fail("unknown_intent");
            // A known intent pins its target: the adopt must name the same thread/dot.
            Intent pinned = flushed != null && flushed.id.equals(intentId) ? flushed : null;
            if (pinned == null) {
                for (Intent i : parked) if (i.id.equals(intentId)) { pinned = i; }
            }
            if (pinned != null && (pinned.dot != dot
                    || (pinned.threadId != null && !pinned.threadId.equals(threadId)))) return Result.fail("target_mismatch");
            // These failures drop the intent so it cannot be retried. A target mismatch leaves it
            // in place.
            if (threadId == null && !dot) { forget(intentId); return Result.fail("no_target"); }
            if (dot && !dotBound) { forget(intentId); return Result.fail("dot_unbound"); }
            validatedIntent = true;
        } else if (!"overlay".equals(source)) {
            return Result.fail("unknown_intent");
        }
        // A retiring session blocks adoption; an ended or absent one is replaced.
        if (live != null && !live.ended && live.closing) return Result.fail("not_done");
        if (live == null || live.ended) {
            // Reserve the page/mic claim before the session exists; a held
            // claim refuses with not_done.
            if (!mic.reservePage()) return Result.fail("not_done");
            // The first adopt's request id stays for the session's lifetime.
            live = new Session("vs_" + (++ids), requestId);
        }
        // The first thread sticks; later adopts cannot rebind it (ready() can).
        if (threadId != null && live.threadId == null) live.threadId = threadId;
        // Once set, dot stays on for the session.
        if (dot) live.dot = true;
        // Consume only after validation and reservation succeed.
        if (validatedIntent) consume(intentId, live);
        return new Result(live.id, live.threadId, live.dot, live.threadId == null && !live.dot, null);
    }

    /** The idempotent ack: validates, never creates a mic request. */
    public synchronized Result ack(String session, boolean accepted) {
        final String id = nz(session);
        // Only the live session id acks. Repeating the ack returns the same result and changes
        // nothing.
        if (live == null || live.ended || !live.id.equals(id)) return Result.fail("unknown_intent");
        // A rejected ack ends the session and releases the page claim.
        if (!accepted) return end(id, "error");
        return new Result(live.id, live.threadId, live.dot, live.threadId == null && !live.dot, null);
    }

    /** End a known session and drop the page claim. */
    public synchronized Result end(String session, String reason) {
        final String id = nz(session);
        // An ended session refuses a second end, so releasePage runs once per session.
        if (live == null || live.ended || !live.id.equals(id)) return Result.fail("unknown_intent");
        live.ended = true;
        mic.releasePage();
        return new Result(null, null, false, false, null);
    }

    /** Chat ready: binds the thread to the live page and flushes the oldest parked intent. */
    public synchronized Ready ready(String threadTail, String page) {
        final String threadId = nz(threadTail);
        final String pageId = nz(page);
        // Unlike adopt, ready overwrites an already bound thread.
        if (pageId != null && threadId != null && live != null && !live.ended
                && live.id.equals(pageId)) {
            live.threadId = threadId;
        }
        // One parked intent per ready call, oldest first.
        if (!parked.isEmpty()) {
            Intent intent = parked.remove(0);
            // Bind an anonymous assistant_shortcut to the ready thread.
            if ("assistant_shortcut".equals(intent.from) && intent.threadId == null
                    && !intent.dot && threadId != null)
                intent = new Intent(intent.id, intent.from, threadId, false, false);
            // Replaces any earlier flushed intent, which then stops counting as known.
            flushed = intent;
            return new Ready(true, intent.id);
        }
        return new Ready(false, null);
    }

    /**
     * voice.intent: duplicates collapse by id AND by (from,threadId,dot)
     * tuple. Anything else parks until the next ready.
     */
    public synchronized void intent(String id, String from, String threadTail, boolean dot,
            boolean dotBound) {
        final String intentId = nz(id);
        final String source = nz(from);
        final String thread = nz(threadTail);
        // Ids already parked, flushed or consumed are ignored.
        if (intentId == null || known(intentId)) return;
        if (dupOf(flushed, source, thread, dot)) return;
        for (Intent i : parked) if (dupOf(i, source, thread, dot)) return;
        parked.add(new Intent(intentId, source, thread, dot, dotBound));
    }

    public synchronized Intent delivered() { return flushed; }

    /**
     * Drops the flushed intent if it has no target or an unbound dot; parked
     * intents are left alone.
     */
    public synchronized void rejectUnboundIntent() {
        if (flushed != null && ((flushed.threadId == null && !flushed.dot)
                || (flushed.dot && !flushed.dotBound))) flushed = null;
    }

    // --- page seam -----------------------------------------------------------

    /** Marks a live page as retiring so later adopts cannot reuse it. Returns its id (or null). */
    public synchronized String pageClosing() {
        if (live == null || live.ended) return null;
        live.closing = true;
        return live.id;
    }

    public synchronized boolean isRetiring(String session) {
        return live != null && !live.ended && live.closing && live.id.equals(session);
    }

    /** The page went away: ends a retiring session unless the socket is gated. */
    public synchronized boolean pageGone(String session, boolean socketGated) {
        // A gated socket keeps the session alive; the call returns false and can be repeated.
        if (live != null && !live.ended && live.closing && live.id.equals(session)
                && !socketGated) {
            // end() so the page claim (AssistantMic) is actually released.
            return end(session, "page-gone").ok();
        }
        return false;
    }

    // --- observers -----------------------------------------------------------

    public synchronized int parkedIntents() { return parked.size(); }

    public synchronized boolean pageClaimed() { return mic.pageClaimed(); }

    private boolean known(String id) {
        if (flushed != null && flushed.id.equals(id)) return true;
        for (Intent i : parked) if (i.id.equals(id)) return true;
        // Already consumed by the live session: repeated adopts stay valid.
        return live != null && !live.ended && id.equals(live.consumedIntent);
    }

    private void consume(String id, Session session) {
        // Removal from flushed and parked means the id is known only through consumedIntent.
        forget(id);
        session.consumedIntent = id;
    }

    private void forget(String id) {
        if (flushed != null && flushed.id.equals(id)) flushed = null;
        // Walking backwards keeps indices of unvisited entries stable while removing.
        for (int i = parked.size() - 1; i >= 0; i--) if (parked.get(i).id.equals(id)) parked.remove(i);
    }

    static String nz(String s) { return s == null || s.isEmpty() ? null : s; }

    /** voice.intentState event for the flushed intent. Null when nothing is flushed. */
    public synchronized Map<String, Object> intentEvent() {
        if (flushed == null) return null;
        // Session is "" when no live session exists.
        Map<String, Object> m = Json.map("session", live != null && !live.ended ? live.id : "",
                "state", "intent", "intentId", flushed.id, "from", flushed.from,
                "target", Json.map("threadId", flushed.threadId, "dot", flushed.dot));
        if (flushed.threadId == null && !flushed.dot) m.put("reason", "no_session");
        return m;
    }

    private static boolean dupOf(Intent i, String from, String thread, boolean dot) {
        // Null sources and threads match only null ones.
        return i != null && (i.from == null ? from == null : i.from.equals(from))
                && (i.threadId == null ? thread == null : i.threadId.equals(thread))
                && i.dot == dot;
    }
}
