package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelCatalog;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The bridge's models methods from the Console page, the Models screen, and a model served by the
 * llama-server stand-in. Full Control is on, so no method waits for a prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsolePage.Page.class, ModelsFlowTest.Hf.class},
        instrumentedPackages = {"com.pelvilio.phone.ModelsActivity"})
public class ModelsFlowTest {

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

    private final Application app = RuntimeEnvironment.getApplication();
    private ConsolePage page;
    private HttpServer hf;

    @Before public void openPage() {
        Store.setFullControl(app, true);
        page = new ConsolePage(new Intent(app, MainActivity.class));
        shadowOf(app).clearNextStartedActivities();
    }

    @After public void close() {
        ModelService.stopServer();
        ModelService.downloadError = null;
        ModelService.runError = null;
        page.close();
        if (hf != null) hf.stop(0);
    }

    /** Runs the ModelService request the bridge or the screen just sent. */
    private ServiceController<ModelService> serve(ServiceController<ModelService> running) {
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        return (running == null ? Robolectric.buildService(ModelService.class, i).create()
            : running.withIntent(i)).startCommand(0, 1);
    }

    private File dummyModel(String id) throws Exception {
        File f = ModelService.fileFor(app, ModelService.find(ModelService.catalog(app), id));
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    @Test public void listsDownloadsAndAddsModels() throws Exception {
        Map<String, Object> list = page.call("models.list");
        assertEquals(true, ConsolePage.result(list, "wifi_only"));
        List<?> models = (List<?>) ConsolePage.result(list, "list");
        assertEquals(ModelCatalog.BUILT_IN.size(), models.size());
        String id = ModelCatalog.BUILT_IN.get(0).id;

        assertEquals("not_found", ConsolePage.errorCode(page.call("models.download", "id", "no-such-model")));
        // Wi-Fi only, on the phone's mobile data: the download waits.
        ConsolePage.result(page.call("models.download", "id", id), "list");
        ServiceController<ModelService> svc = serve(null);
        assertTrue(Json.str((Map<?, ?>) page.call("models.list").get("result"), "error", "").startsWith("Waiting for Wi-Fi"));
        assertEquals(false, ConsolePage.result(page.call("models.wifi_only", "on", false), "wifi_only"));
        assertFalse(ModelService.wifiOnly(app));
        // A different file under the model's name is never overwritten.
        dummyModel(id);
        page.call("models.download", "id", id);
        serve(svc);
        ConsolePage.await(() -> ModelService.downloadingId == null && ModelService.downloadError != null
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
        assertEquals("opened", ConsolePage.result(page.call("models.add", "repo", "owner/Tiny-GGUF"), "message"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(ModelsActivity.class.getName(), screen.getComponent().getClassName());
        ModelsActivity shown = Robolectric.buildActivity(ModelsActivity.class, screen).setup().get();
        View root = shown.getWindow().getDecorView();
        EditText repo = ConsolePage.find(root, EditText.class, "owner/model on Hugging Face");
        for (String[] c : new String[][]{{"not a repo", "Write it as owner/model."},
                {"owner/Missing", "That model page was not found."}, {"owner/Tiny-GGUF", "Added Tiny-Q4_K_M (0.0 GB)."}}) {
            repo.setText(c[0]);
            ConsolePage.find(root, TextView.class, "Add").performClick();
            ConsolePage.await(() -> ConsolePage.find(root, TextView.class, c[1]) != null);
        }
        ModelCatalog.Entry added = ModelService.find(ModelService.catalog(app), "owner_tiny-gguf_tiny-q4_k_m");
        assertEquals("Tiny-Q4_K_M.gguf", added.file);
        assertEquals(sha, added.revision);
        assertEquals(4, ((List<?>) ConsolePage.result(page.call("models.list"), "list")).size());
        // Models added on the phone are downloaded or started from the phone only.
        assertEquals("native_only", ConsolePage.errorCode(page.call("models.download", "id", added.id)));
        assertEquals("native_only", ConsolePage.errorCode(page.call("models.start", "id", added.id)));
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
        ConsolePage.result(page.call("models.start", "id", id), "list");
        ServiceController<ModelService> svc = serve(null);
        assertEquals(id, ModelService.runningId);
        ConsolePage.await(() -> "ready".equals(ModelService.runPhase));

        // The model's notification opens the Models screen, where the user chats with it.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        View root = Robolectric.buildActivity(ModelsActivity.class, open).setup().get().getWindow().getDecorView();
        assertNotNull(ConsolePage.find(root, TextView.class, "Stop"));
        ConsolePage.find(root, EditText.class, "Ask something").setText("hello");
        ConsolePage.find(root, TextView.class, "Send").performClick();
        ConsolePage.await(() -> ConsolePage.find(root, TextView.class, "You said: hello") != null);
        ConsolePage.await(() -> ModelService.lastLog().contains("POST /v1/chat/completions 200"));

        page.call("models.stop");
        serve(svc);
        assertEquals(null, ModelService.runningId);
        assertEquals("", ConsolePage.result(page.call("models.list"), "running"));
        ConsolePage.find(root, TextView.class, "Send").performClick();
        ConsolePage.await(() -> ConsolePage.find(root, TextView.class, "Start a model first.") != null);

        Map<?, ?> first = (Map<?, ?>) ((List<?>) ConsolePage.result(page.call("models.remove", "id", id), "list")).get(0);
        assertEquals(false, first.get("on_phone"));
        assertFalse(model.exists());
    }
}
