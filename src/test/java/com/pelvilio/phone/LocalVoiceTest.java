/*
 * Tests the on-phone voice: the bridge's voice.* methods, the model download, and which voice each
 * thread is given. setUp starts an HTTP server on a free port that serves fixed bytes under /v/,
 * then sets LocalVoice.manifestRef to a manifest naming those files with their sizes and SHA-256
 * digests. The download test swaps in a manifest with one wrong digest to check that verification
 * fails, and counts the server's requests to show what a retry fetches again.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelDownload;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

/** The on-phone voice: the bridge's voice.* methods, its download through ModelService from a
 *  server on 127.0.0.1, and the voice each thread speaks in. */
@RunWith(RobolectricTestRunner.class)
public class LocalVoiceTest {
    /**
     * One path lies in a subdirectory, so nested paths are downloaded and checked as well.
     */
    private static final String[] FILES = {"model.int8.onnx", "voices.bin", "tokens.txt", "espeak-ng-data/phontab"};
    private final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts every request, including those answered 404.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Activity activity;

    @Before public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which manifest() reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v/", x -> {
            requests.incrementAndGet();
            // substring(3) strips "/v/", so "/v/espeak-ng-data/phontab" looks up
            // "espeak-ng-data/phontab".
            byte[] body = served.get(x.getRequestURI().getPath().substring(3));
            // A length of -1 sends the 404 with no body.
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Each file's bytes include its name, so every digest differs.
        for (String f : FILES) served.put(f, ("bytes of " + f).getBytes(StandardCharsets.UTF_8));
        // Set in every setUp, so each test begins with the correct manifest.
        LocalVoice.manifestRef = LocalVoice.Manifest.parse(manifest(null));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge's state asks Environment.isExternalStorageManager, which needs an external dir.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard");
    }

    @After public void tearDown() { server.stop(0); }

    /** The test manifest: the served files, one of them with a wrong fingerprint if named. */
    private String manifest(String badFile) throws Exception {
        List<Object> files = new ArrayList<>();
        for (String f : FILES) {
            byte[] b = served.get(f);
            // The named file gets a fixed 64-character value in place of its real digest, so
            // verifying that file fails.
            files.add(Json.map("path", f, "bytes", (long) b.length,
                    "sha256", f.equals(badFile) ? "0".repeat(64) : sha256(b)));
        }
        // voice.state later reports af_heart, the first listed voice, as the default.
        return Json.write(Json.map("base", "http://127.0.0.1:" + server.getAddress().getPort() + "/v",
                "files", files, "voices", List.of("af_heart", "bm_lewis")));
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each byte is masked to 0-255 and written as two lowercase hex digits, which gives 64
        // characters.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    @Test public void bridgeVoiceMethods() throws Exception {
        WebView web = new WebView(activity);
        web.loadUrl("https://console.vendor.example/phone");
        // offer() creates the message channel; element [1] of the created port pair is the page's
        // end.
        PhoneBridge bridge = new PhoneBridge(activity, web, new SwitchFlow(activity, () -> {}), null);
        bridge.offer(web.getUrl());
        WebMessagePort page = shadowOf(web).getCreatedPorts().get(0)[1];
        // Every request must carry the bridge's private nonce, so it is read by reflection.
        Field f = PhoneBridge.class.getDeclaredField("nonce");
        f.setAccessible(true);
        String nonce = (String) f.get(bridge);
        Map<Long, Map<String, Object>> replies = new HashMap<>();
        page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort p, WebMessage m) {
                Map<String, Object> r = Json.parseObject(m.getData());
                // Replies are stored by id; messages without an id are ignored.
                if (r.containsKey("id")) replies.put(Json.num(r, "id", 0), r);
            }
        });
        long[] ids = {0};
        // Posts one request with the next id, then runs the main looper every 10 ms, up to 500
        // times, until its reply arrives; returns null if none comes.
        java.util.function.BiFunction<String, Map<String, Object>, Map<String, Object>> call = (method, params) -> {
            long id = ++ids[0];
            page.postMessage(new WebMessage(Json.write(Json.map("v", 1, "id", id, "n", nonce,
                    "method", method, "params", params))));
            for (int i = 0; i < 500 && !replies.containsKey(id); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            return replies.get(id);
        };

        Map<String, Object> r = Json.obj(call.apply("voice.state", Json.map()), "result");
        assertEquals(false, r.get("ready"));
        // Before the download, the state reports the manifest's total byte count.
        assertEquals(LocalVoice.manifestRef.total, Json.num(r, "bytes", -1));
        assertEquals("af_heart", r.get("default_voice"));
        Map<String, Object> e = call.apply("voice.preview", Json.map("voice", "bm_lewis"));
        assertEquals("Download the voice first.", Json.str(Json.obj(e, "error"), "message", ""));

        // Under Full Control the download starts without a prompt; the service fetches the files.
        Store.setFullControl(activity, true);
        // Turns off the Wi-Fi-only setting so the download can go ahead.
        ModelService.prefs(activity).edit().putBoolean("wifi_only", false).apply();
        assertEquals(true, call.apply("voice.download", Json.map()).get("ok"));
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("voice", start.getAction());
        // The bridge only queues the service; the test starts it itself so the files are actually
        // fetched.
        Robolectric.buildService(ModelService.class, start).create().startCommand(0, 1);
        // Waits up to about 5 s for the files to be verified and marked ready.
        for (int i = 0; i < 500 && !LocalVoice.ready(activity); i++) Thread.sleep(10);
        assertEquals(true, Json.obj(call.apply("voice.state", Json.map()), "result").get("ready"));

        Map<String, Object> settings = Json.map(
                "default", Json.map("provider", "kokoro", "voice", "bf_emma", "speed", 1.2),
                "byFamily", Json.map("claude", Json.map("provider", "kokoro", "voice", "bm_george")),
                "byThread", Json.map("thr_a", Json.map("provider", "openai", "voice", "nova")));
        // thr_b's family "Claude" matches the byFamily entry and gets bm_george; thr_c's map, with
        // an empty assistant, matches none and gets the default bf_emma.
        r = Json.obj(call.apply("voice.sync", Json.map("settings", settings,
                "families", Json.map("thr_b", "Claude", "thr_c", Json.map("assistant", "", "model", "gpt-5")))), "result");
        assertEquals("bf_emma", r.get("default_voice"));
        assertEquals("bm_george", LocalVoice.voiceFor(activity, "thr_b").voice);
        assertEquals("bf_emma", LocalVoice.voiceFor(activity, "thr_c").voice);
        // No paid voice speaks on the phone: the thread's OpenAI choice falls back to Kokoro.
        assertEquals("kokoro:bf_emma@1.0", LocalVoice.voiceFor(activity, "thr_a").toString());

        // Collects each buffer written to an AudioTrack, to prove that the preview produced sound.
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (t, b, fmt) -> played.add(b);
        ShadowAudioTrack.addAudioDataListener(ear);
        try {
            assertEquals(true, call.apply("voice.preview", Json.map("voice", "bm_lewis", "text", "Hi.")).get("ok"));
        } finally {
            // The listener is removed in finally so it does not stay registered if the call fails.
            ShadowAudioTrack.removeAudioDataListener(ear);
        }
        assertFalse(played.isEmpty());
        // previewVoice is cleared once the preview has finished.
        assertNull(LocalVoice.previewVoice);

        assertEquals(true, call.apply("voice.cancel", Json.map()).get("ok"));
        // Cancel is passed on to ModelService with the action "cancel".
        assertEquals("cancel", shadowOf(activity.getApplication()).getNextStartedService().getAction());
    }

    @Test public void downloadVerifiesEachFileAndMarksOnlyWhenAllAre() throws Exception {
        // Keeps the last "done" value reported by the progress callback.
        long[] last = {0};
        // With the flag already set, the download fails with reason "cancelled".
        AtomicBoolean cancel = new AtomicBoolean(true);
        try {
            LocalVoice.download(activity, cancel, (d, t) -> {});
            fail("cancelled download finished");
        } catch (ModelDownload.Failed e) {
            assertEquals("cancelled", e.reason);
        }
        cancel.set(false);
        LocalVoice.manifestRef = LocalVoice.Manifest.parse(manifest("tokens.txt"));
        try {
            LocalVoice.download(activity, cancel, (d, t) -> last[0] = d);
            fail("a bad file was accepted");
        } catch (ModelDownload.Failed e) {
            assertEquals("bad_hash", e.reason);
        }
        // After the bad digest the voice is not ready and no tokens.txt is left in its folder.
        assertFalse(LocalVoice.ready(activity));
        assertFalse(new File(LocalVoice.dir(activity), "tokens.txt").exists());
        // The retry keeps the two verified files and fetches only the rest.
        LocalVoice.manifestRef = LocalVoice.Manifest.parse(manifest(null));
        int before = requests.get();
        LocalVoice.download(activity, cancel, (d, t) -> last[0] = d);
        // Worked example: of the four files, two are already verified and kept, so the retry makes
        // two requests.
        assertEquals(2, requests.get() - before);
        // The final progress report equals the manifest's total, which includes the bytes of the
        // kept files.
        assertEquals(LocalVoice.manifestRef.total, last[0]);
        assertTrue(LocalVoice.ready(activity));
    }
}
