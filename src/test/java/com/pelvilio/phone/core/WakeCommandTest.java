/*
 * Tests what WakeCommand does once a wake word is heard. It covers the target chosen through Hub,
 * the time window in which a transcript belongs to the wake, and stripping the spoken name. It
 * also covers reading a text-message request out of the words, building the message and the ask
 * body, and what is spoken while the turn runs. Every Pending comes from one fixed two-entry
 * setting with the phone's Dot turned on, so the routing follows Hub.routeWake.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import org.junit.Test;

/** The Listening Mode rules past the transcript, which the on-phone engine's stand-in never
 *  reaches (its transcript is always empty). */
public class WakeCommandTest {
    /**
     * Builds the Pending for a wake heard at 10,000 ms and passes routeWake a thread check that
     * answers false for every thread.
     */
    private static WakeCommand.Pending pending(String keyword, String lastThread) {
        Hub.Settings s = Hub.normalize(Json.map("enabled", true, "entries", Arrays.asList(
                Json.map("id", "gbot", "phrase", "GBot", "route", "gbot1"),
                Json.map("id", "opus", "phrase", "Opus"))));
        return WakeCommand.pending(Hub.routeWake(Hub.withPhoneDot(s, true), keyword, lastThread, t -> false), 10_000);
    }

    @Test
    public void wakesTargetTheirThreadDotOrTheGbotDm() {
        WakeCommand.Pending g = pending("gbot", null);
        assertEquals(WakeCommand.GBOT1_TARGET, g.threadId);
        assertEquals("gbot1", g.route);
        WakeCommand.Pending d = pending("dot", null);
        // The dot wake carries no thread id and is addressed by its route alone.
        assertNull(d.threadId);
        assertEquals("dot", d.route);
        // The entry with no route gets a target only when a last thread is given, and an unknown
        // keyword gets no Pending at all.
        assertNull(pending("opus", null));
        assertEquals("thr_1", pending("opus", "thr_1").threadId);
        assertNull(pending("nobody", "thr_1"));
        // The claim window is inclusive: 3 s before the wake to 12 s after it.
        assertTrue(g.claims(6_000, 7_000));
        // With the wake at 10,000 ms, a span must end at or after 7,000 and start at or before
        // 22,000.
        assertFalse(g.claims(6_000, 6_999));
        assertTrue(g.claims(22_000, 23_000));
        assertFalse(g.claims(22_001, 23_000));
        // Expiry comes only after 25,000 ms, 15 s past the wake.
        assertFalse(g.expired(25_000));
        assertTrue(g.expired(25_001));
    }

    @Test
    public void theNameMustLeadAndTwoWordsMustFollow() {
        assertEquals("check status", WakeCommand.stripName("Hey Dot, please check status", "Dot"));
        // The name matches with its spaces ignored and after a lead-in such as "okay".
        assertEquals("read my mail", WakeCommand.stripName("okay g bot read my mail", "GBot"));
        assertEquals("read my mail", WakeCommand.stripName("gbot read my mail", "GBot"));
        assertEquals("read my mail", WakeCommand.stripName("gb ot read my mail", "GBot"));
        // A name that is not at the front, or no words at all, gives an empty string.
        assertEquals("", WakeCommand.stripName("so what does dot think", "Dot"));
        assertEquals("", WakeCommand.stripName("", "Dot"));
        // enough needs at least two words; a leading space does no harm.
        assertFalse(WakeCommand.enough("status"));
        assertFalse(WakeCommand.enough(" "));
        assertTrue(WakeCommand.enough(" check status"));
    }

    @Test
    public void onlyATextOpenerIsAnActionAndTheTurnSaysSo() {
        // The contact is the word before "saying", or after "to", and the body keeps its commas.
        WakeCommand.Intent a = WakeCommand.parse("text mom saying hi, thanks");
        assertEquals("mom/hi, thanks", a.contact + "/" + a.body);
        a = WakeCommand.parse("message to mom i'll be late, sorry");
        assertEquals("mom/i'll be late, sorry", a.contact + "/" + a.body);
        // An opener with no contact falls back to an ask.
        a = WakeCommand.parse("send a text to ");
        assertEquals("ask", a.kind);
        a = WakeCommand.parse("What time is it");
        // A plain question becomes an ask with its body lowercased and no contact.
        assertEquals("ask/what time is it", a.kind + "/" + a.body);
        assertNull(a.contact);

        WakeCommand.Pending g = pending("gbot", null);
        // Time 0 in UTC prints as midnight on the epoch date, and the contact and body are quoted
        // as heard.
        String m = WakeCommand.message(g, "text mom saying hi", "Pixel", 0, TimeZone.getTimeZone("UTC"));
        assertTrue(m, m.startsWith("Voice command for GBot from Jordan's phone Pixel (Listening Mode, wake word \"GBot\", heard 1970-01-01 00:00 UTC;"));
        assertTrue(m, m.contains("Contact as heard: \"mom\". Message as heard: \"hi\"."));
        // A plain question adds no "Intent:" line.
        assertFalse(WakeCommand.message(g, "what time is it", "Pixel", 0, TimeZone.getTimeZone("UTC")).contains("Intent:"));
        Map<String, Object> b = WakeCommand.ask(g, m);
        assertEquals(WakeCommand.GBOT1_TARGET, b.get("thread_id"));
        assertEquals("listening-mode", b.get("source"));
        // The ask body for the dot route has no thread_id key.
        assertFalse(WakeCommand.ask(pending("dot", null), m).containsKey("thread_id"));
    }

    @Test
    public void theOutcomeSpokenNeverReadsAnErrorOut() {
        // With no thread to follow, the spoken outcome says the answer stays in the app.
        assertEquals("Sent to Dot. Its answer arrives in its own app; this phone can't read it out yet.",
                WakeCommand.Outcome.start("Dot", true, null).spoken());
        WakeCommand.Outcome o = WakeCommand.Outcome.start("Opus", true, "t1");
        assertTrue(o.waiting());
        assertEquals("No answer from Opus yet. It's still working on it.", o.spoken());
        o.update("running", "Half", "");
        // Once reply text has arrived, a later error ends the wait and that text is what gets
        // spoken.
        o.update("error", "", "boom");
        assertFalse(o.waiting());
        assertEquals("Half", o.spoken());
        o = WakeCommand.Outcome.start("Opus", false, "t1");
        // The error detail is never spoken, only a fixed sentence; done and stopped turns without
        // text get their own fixed sentences.
        o.update("error", null, "secret detail");
        assertEquals("Opus ran into a problem and didn't answer.", o.spoken());
        o.update("done", null, null);
        assertEquals("Opus finished without a reply.", o.spoken());
        o.update("stopped", null, null);
        assertEquals("Opus stopped before answering.", o.spoken());
    }
}
