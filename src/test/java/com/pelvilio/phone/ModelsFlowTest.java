package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelCatalog;
import com.pelvilio.phone.core.VoiceRule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The bridge's models methods from the Console page, the Models screen, and a model served by the
 * llama-server stand-in. Full Control is on, so no method waits for a prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ModelsFlowTest.Page.class, ModelsFlowTest.Hf.class, ModelsFlowTest.Voice.class},
        instrumentedPackages = {"com.pelvilio.phone.ModelsActivity", "com.pelvilio.phone.LocalVoice"})
public class ModelsFlowTest {

    /** Plays the page: runs the catcher and keeps the port the app hands over. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static WebMessage hello;
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            super.evaluateJavascript(js, cb);
            if (PhoneBridge.CATCHER.equals(js)) cb.onReceiveValue("null");
        }
        @Implementation protected void postWebMessage(WebMessage m, Uri origin) { hello = m; }
    }

    /** Hugging Face is this machine: the Models screen's fetches go to the local server. */
    @Implements(ModelsActivity.class)
    public static class Hf extends ShadowActivity {
        static String site;
        @Implementation protected static String get(String url) throws Exception {
            return reflector(Real.class).get(url.replace(ModelCatalog.HF, site));
        }
    }

    @ForType(ModelsActivity.class)
    interface Real { @Static @Direct String get(String url) throws Exception; }

    /** The state the bridge pushes names the voice; while LocalVoice is a skeleton it has none. */
    @Implements(LocalVoice.class)
    public static class Voice {
        @Implementation protected static VoiceRule.Profile voiceFor(Context c, String thread) {
            try { return reflector(RealVoice.class).voiceFor(c, thread); }
            catch (UnsupportedOperationException skeleton) { return new VoiceRule.Profile("", "", 1); }
        }
    }

    @ForType(LocalVoice.class)
    interface RealVoice { @Static @Direct VoiceRule.Profile voiceFor(Context c, String thread); }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> shell;
    private RoboWebMessagePort page;
    private String nonce;
    private long ids;
    private HttpServer hf;

    @Before public void openPage() {
        // Robolectric has no external storage until one is added; Access asks about it.
        ShadowEnvironment.addExternalDir("sdcard");
        Store.setFullControl(app, true);
        shell = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = find(shell.get().getWindow().getDecorView(), WebView.class, null);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(web.getUrl());
        shadowOf(Looper.getMainLooper()).idle();
        page = (RoboWebMessagePort) Page.hello.getPorts()[0];
        nonce = Page.hello.getData().substring(19);
        shadowOf(app).clearNextStartedActivities();
    }

    @After public void close() {
        ModelService.stopServer();
        ModelService.downloadError = null;
        ModelService.runError = null;
        shell.pause().stop().destroy();
        if (hf != null) hf.stop(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> call(String method, Object... params) {
        long id = ++ids;
        page.postMessage(new WebMessage(Json.write(Json.map("v", 1L, "id", id, "n", nonce,
            "method", method, "params", Json.map(params)))));
        shadowOf(Looper.getMainLooper()).idle();
        for (String s : page.getReceivedMessages()) {
            Map<String, Object> m = Json.parseObject(s);
            if (Json.num(m, "id", 0) == id) return m;
        }
        throw new AssertionError("no reply to " + method);
    }

    private static Object result(Map<String, Object> reply, String key) {
        assertEquals(reply.toString(), true, reply.get("ok"));
        return Json.obj(reply, "result").get(key);
    }

    private static String errorCode(Map<String, Object> reply) {
        assertEquals(false, reply.get("ok"));
        return Json.str(Json.obj(reply, "error"), "code", "");
    }

    /** Runs the ModelService request the bridge or the screen just sent. */
    private ServiceController<ModelService> serve(ServiceController<ModelService> running) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        return (running == null ? Robolectric.buildService(ModelService.class, i).create()
            : running.withIntent(i)).startCommand(0, 1);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(String.valueOf(
                v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText())))) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }

    private File dummyModel(String id) throws Exception {
        File f = ModelService.fileFor(app, ModelService.find(ModelService.catalog(app), id));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test public void listsDownloadsAndAddsModels() throws Exception {
        Map<String, Object> list = call("models.list");
        assertEquals(true, result(list, "wifi_only"));
        List<?> models = (List<?>) result(list, "list");
        assertEquals(ModelCatalog.BUILT_IN.size(), models.size());
        String id = ModelCatalog.BUILT_IN.get(0).id;

        assertEquals("not_found", errorCode(call("models.download", "id", "no-such-model")));
        // Wi-Fi only, on the phone's mobile data: the download waits.
        result(call("models.download", "id", id), "list");
        ServiceController<ModelService> svc = serve(null);
        assertTrue(Json.str((Map<?, ?>) call("models.list").get("result"), "error", "").startsWith("Waiting for Wi-Fi"));
        assertEquals(false, result(call("models.wifi_only", "on", false), "wifi_only"));
        assertFalse(ModelService.wifiOnly(app));
        // A different file under the model's name is never overwritten.
        dummyModel(id);
        call("models.download", "id", id);
        serve(svc);
        await(() -> ModelService.downloadingId == null && ModelService.downloadError != null
            && ModelService.downloadError.contains("already on the phone"));

        // models.add opens the Models screen, which adds a repo from (this machine's) Hugging Face.
        hf = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String sha = "0123456789abcdef0123456789abcdef01234567";
        String oid = "ab".repeat(32);
        hf.createContext("/api/models/", x -> {
            String path = x.getRequestURI().getPath();
            String body = path.equals("/api/models/owner/Tiny-GGUF") ? "{\"sha\":\"" + sha + "\"}"
                : path.equals("/api/models/owner/Tiny-GGUF/tree/" + sha) ? "[{\"type\":\"file\",\"path\":\"Tiny-F16.gguf\","
                    + "\"lfs\":{\"oid\":\"" + oid + "\",\"size\":2000}},{\"path\":\"Tiny-Q4_K_M.gguf\","
                    + "\"lfs\":{\"oid\":\"" + oid + "\",\"size\":1000}}]" : null;
            byte[] out = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        hf.start();
        Hf.site = "http://127.0.0.1:" + hf.getAddress().getPort();
        assertEquals("opened", result(call("models.add", "repo", "owner/Tiny-GGUF"), "message"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ModelsActivity.class.getName(), screen.getComponent().getClassName());
        ModelsActivity shown = Robolectric.buildActivity(ModelsActivity.class, screen).setup().get();
        View root = shown.getWindow().getDecorView();
        EditText repo = find(root, EditText.class, "owner/model on Hugging Face");
        for (String[] c : new String[][]{{"not a repo", "Write it as owner/model."},
                {"owner/Missing", "That model page was not found."}, {"owner/Tiny-GGUF", "Added Tiny-Q4_K_M (0.0 GB)."}}) {
            repo.setText(c[0]);
            find(root, TextView.class, "Add").performClick();
            await(() -> find(root, TextView.class, c[1]) != null);
        }
        ModelCatalog.Entry added = ModelService.find(ModelService.catalog(app), "owner_tiny-gguf_tiny-q4_k_m");
        assertEquals("Tiny-Q4_K_M.gguf", added.file);
        assertEquals(sha, added.revision);
        assertEquals(4, ((List<?>) result(call("models.list"), "list")).size());
        // Models added on the phone are downloaded or started from the phone only.
        assertEquals("native_only", errorCode(call("models.download", "id", added.id)));
        assertEquals("native_only", errorCode(call("models.start", "id", added.id)));
    }

    @Test public void startsChatsStopsAndRemovesAModel() throws Exception {
        // The stand-in server goes where the app looks for llama.cpp's server.
        File lib = new File(app.getFilesDir().getParentFile(), "lib");
        lib.mkdirs();
        File bin = new File(lib, "libllama-server.so");
        Files.writeString(bin.toPath(), "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' -Xmx64m -cp '"
            + new File("target/classes").getAbsolutePath() + "' llamacpp.LlamaServerStandIn \"$@\"\n");
        assertTrue(bin.setExecutable(true));
        app.getApplicationInfo().nativeLibraryDir = lib.getPath();

        String id = ModelCatalog.BUILT_IN.get(0).id;
        File model = dummyModel(id);
        result(call("models.start", "id", id), "list");
        ServiceController<ModelService> svc = serve(null);
        assertEquals(id, ModelService.runningId);
        await(() -> "ready".equals(ModelService.runPhase));

        // The model's notification opens the Models screen, where the user chats with it.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        View root = Robolectric.buildActivity(ModelsActivity.class, open).setup().get().getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, "Stop"));
        find(root, EditText.class, "Ask something").setText("hello");
        find(root, TextView.class, "Send").performClick();
        await(() -> find(root, TextView.class, "You said: hello") != null);
        await(() -> ModelService.lastLog().contains("POST /v1/chat/completions 200"));

        call("models.stop");
        serve(svc);
        assertEquals(null, ModelService.runningId);
        assertEquals("", result(call("models.list"), "running"));
        find(root, TextView.class, "Send").performClick();
        await(() -> find(root, TextView.class, "Start a model first.") != null);

        Map<?, ?> first = (Map<?, ?>) ((List<?>) result(call("models.remove", "id", id), "list")).get(0);
        assertEquals(false, first.get("on_phone"));
        assertFalse(model.exists());
    }
}
