/*
 * Drives Listening Mode end to end against a local HTTP server that plays the phone service. A
 * wake hit is recorded with AmbientTap.wakeHit, each hear() hands AmbientTap a speech segment
 * whose transcript the test chooses, and the server logs every request into a queue that the tests
 * read in arrival order. A claimed command costs three requests, an ask and then two polls, before
 * spoken() drives the text-to-speech engine until the reply is heard. The tests also cover refused
 * wakes, expired wakes, a command routed to dot, and a hand-over the server fails.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import com.k2fsa.sherpa.onnx.SpeechSegment;
import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Listening Mode: a wake name claims the next utterance, which goes to the phone service
 *  (a local server here) and whose answer is read out. */
@RunWith(RobolectricTestRunner.class)
public class AmbientTapTest {
    private Application app;
    private HttpServer server;
    /** Each call the phone service got: path, a space, the JSON body. */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * The sample rate the transcriber was last called with; it stays 0 when the transcriber was
     * never called.
     */
    private final AtomicInteger rate = new AtomicInteger();
    /**
     * Volatile so that whichever thread calls the transcriber sees the text that hear() set last.
     */
    private volatile String transcript = "";

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; the real port is read back when the base URL is
        // saved below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/phone/v1/assistant/", ex -> {
            // Strips the base prefix, so requests are logged and matched as /assistant/..., the
            // form the tests assert on.
            String path = ex.getRequestURI().getPath().replace("/phone/v1", "");
            Map<String, Object> in = Json.parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            calls.add(path + " " + Json.write(in));
            int code = 200;
            Object out;
            // Replies by path. ask-dot is acknowledged at once. ask opens turn t1, unless the
            // thread is thr_down, which gets a 503. Any other path is a poll, answered running
            // with next_seq 1 when after_seq is 0 or missing, and done with the reply otherwise.
            // So a turn reads: ask, poll after_seq 0, poll after_seq 1.
            if (path.endsWith("/ask-dot")) out = Json.map("delivered", true);
            else if (path.endsWith("/ask") && "thr_down".equals(in.get("thread_id"))) {
                code = 503;
                out = Json.map("error", "down");
            } else if (path.endsWith("/ask")) out = Json.map("turn_id", "t1");
            else if (Json.num(in, "after_seq", 0) == 0) out = Json.map("status", "running", "next_seq", 1);
            else out = Json.map("status", "done", "reply", "The build is green.", "next_seq", 2);
            byte[] b = Json.bytes(out);
            ex.sendResponseHeaders(code, b.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(b); }
        });
        server.start();
        // Points the app at the local server and stores a link, so the app acts as paired; dot is
        // granted so the dot wake can be routed.
        Store.setBase(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/phone/v1");
        Store.saveLink(app, "tok", "dev1", "owner@example.com", 25);
        Store.setDotGranted(app, true);
        // Four entries, one per routing case: one with its own thread, one whose thread the server
        // fails, one with no thread (routable only through a last thread), and one switched off.
        VoiceHub.saveTable(app, Hub.normalize(Json.map("enabled", true, "entries", Arrays.asList(
                Json.map("id", "opus", "phrase", "Opus", "threadId", "thr_abc"),
                Json.map("id", "gemma", "phrase", "Gemma", "threadId", "thr_down"),
                Json.map("id", "neon", "phrase", "Neon"),
                Json.map("id", "sage", "phrase", "Sage", "threadId", "thr_s", "enabled", false)))));
        // Marks the disclosure accepted and turns Listening Mode on; commit() writes the values
        // before the test goes on.
        AmbientTap.prefs(app).edit().putInt("accepted_disclosure", 1).putBoolean("on", true).commit();
        // Replaces speech recognition: it records the rate it is given and returns whatever hear()
        // set.
        AmbientTap.transcriber = (pcm, n) -> {
            rate.set(n);
            return transcript;
        };
        Speaker.lastEngine = "";
        // Speaker keeps its engine in a static field; when one exists, its last spoken text is
        // cleared so spoken() can't match a reply left by an earlier test.
        TextToSpeech tts = ReflectionHelpers.getStaticField(Speaker.class, "tts");
        if (tts != null) shadowOf(tts).clearLastSpokenText();
    }

    @After
    public void tearDown() {
        // Clears the test transcriber so it does not outlive this test.
        AmbientTap.transcriber = null;
        server.stop(0);
    }

    private void hear(String said) {
        transcript = said;
        SpeechSegment seg = new SpeechSegment();
        // The samples stay zero because the test transcriber ignores them and records only the
        // rate.
        seg.samples = new float[8000];
        AmbientTap.offer(app, seg);
    }

    private String call() throws InterruptedException {
        // Waits up to ten seconds for the next logged request, taken in the order the server got
        // them.
        String c = calls.poll(10, TimeUnit.SECONDS);
        assertTrue("no call reached the phone service", c != null);
        return c;
    }

    /** Plays the TTS engine (init and utterance callbacks) until the phone has said it. */
    private void spoken(String expected) throws InterruptedException {
        // Each pass runs pending main-thread work, then reports engine init as successful again,
        // since the engine may have been created during that pass. It returns only when the
        // expected text was spoken last and by the Android engine. With 20 ms sleeps, the
        // ten-second deadline allows about 500 passes.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            TextToSpeech tts = ReflectionHelpers.getStaticField(Speaker.class, "tts");
            if (tts != null) {
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                if (expected.equals(shadowOf(tts).getLastSpokenText())
                        && "android-tts".equals(Speaker.lastEngine)) return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("never said: " + expected);
    }

    @Test
    public void aClaimedCommandBecomesATurnAndItsAnswerIsSaid() throws Exception {
        assertTrue(AmbientTap.wakeHit(app, "opus", System.currentTimeMillis()));
        // One word after the name is not a command; the wake waits for the next utterance.
        hear("opus status");
        hear("hey opus, please check the build status");
        String ask = call();
        assertTrue(ask, ask.startsWith("/assistant/ask {"));
        assertTrue(ask, ask.contains("\"thread_id\":\"thr_abc\""));
        assertTrue(ask, ask.contains("Voice command for Opus"));
        // The command reaches the thread with the greeting, the wake name, its comma and the
        // leading please removed.
        assertTrue(ask, ask.contains("Jordan said: \\\"check the build status\\\""));
        assertFalse(ask, ask.contains("Intent: text message"));
        // The transcriber ran at 16000 samples per second, so the 8000 samples from hear() make
        // half a second.
        assertEquals(16000, rate.get());
        // The two polls follow the server's sequence: after_seq 0 is answered running with
        // next_seq 1, and after_seq 1 is answered done with the reply.
        assertTrue(call().contains("\"after_seq\":0"));
        assertTrue(call().contains("\"after_seq\":1"));
        spoken("The build is green.");
        // The wake carried one command: the next utterance is not claimed.
        hear("opus check the build again");
        // Half a second with no request shows the utterance was dropped.
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aTextToAnUnknownContactGoesToDotWithDraftInstructions() throws Exception {
        assertTrue(AmbientTap.wakeHit(app, "dot", System.currentTimeMillis()));
        // The dot wake sends to ask-dot rather than ask, with the contact and the message split
        // out as heard.
        hear("dot text mom saying running late");
        String ask = call();
        assertTrue(ask, ask.startsWith("/assistant/ask-dot {"));
        assertTrue(ask, ask.contains("Contact as heard: \\\"mom\\\". Message as heard: \\\"running late\\\""));
        // The server only acknowledges delivery, so what is said is a fixed notice rather than a
        // reply.
        spoken("Sent to Dot. Its answer arrives in its own app; this phone can't read it out yet.");
    }

    @Test
    public void aFailedHandOverIsSaidAsAProblem() throws Exception {
        assertTrue(AmbientTap.wakeHit(app, "gemma", System.currentTimeMillis()));
        // This entry's thread is the one the server answers with 503.
        hear("gemma what is on my calendar");
        assertTrue(call().startsWith("/assistant/ask {"));
        // The 503 reaches the user as a spoken problem that names the entry.
        spoken("Gemma ran into a problem and didn't answer.");
    }

    @Test
    public void wakesThatCannotBeRoutedOrClaimAnythingAreRefused() throws Exception {
        // One timestamp for every wake, so the 20 000 ms offset below is exact.
        long now = System.currentTimeMillis();
        // Refused: an id that is not in the table, then an entry that is switched off.
        assertFalse(AmbientTap.wakeHit(app, "nobody", now));
        assertFalse(AmbientTap.wakeHit(app, "sage", now));
        // No thread of its own and no last thread: nowhere to send it.
        assertFalse(AmbientTap.wakeHit(app, "neon", now));
        VoiceHub.setLastThread(app, "thr_last");
        // wakeHit accepts the 20 s old time, but that wake has expired by the time an utterance
        // arrives.
        assertTrue(AmbientTap.wakeHit(app, "opus", now - 20_000));
        // With a last thread set, the entry with no thread of its own now routes there.
        assertTrue(AmbientTap.wakeHit(app, "neon", now));
        // Switched off, Listening Mode writes nothing down and names open calls again.
        AmbientTap.prefs(app).edit().putBoolean("on", false).commit();
        assertFalse(AmbientTap.silentNames(app));
        hear("neon what is the time");
        assertNull(calls.poll(500, TimeUnit.MILLISECONDS));
        // The rate is still 0: while switched off, the utterance was never transcribed.
        assertEquals(0, rate.get());
        // The neon wake survives the switch-off; it is the wake that claims the utterance below.
        AmbientTap.prefs(app).edit().putBoolean("on", true).commit();
        // The name must lead, and a wake 20 s old has expired.
        hear("so what does neon think");
        // Dropped because its wake is the 20 s old one, not because of its wording, which matches
        // the command the first test claimed.
        hear("opus check the build status");
        hear("neon what is the time");
        // The only request comes from the third utterance, sent to the last thread since neon has
        // none of its own.
        String ask = call();
        assertTrue(ask, ask.contains("\"thread_id\":\"thr_last\"") && ask.contains("what is the time"));
        // The two polls of that turn.
        call();
        call();
        spoken("The build is green.");
        // Nothing else was sent, so neither earlier utterance made a request.
        assertTrue(calls.isEmpty());
    }
}
