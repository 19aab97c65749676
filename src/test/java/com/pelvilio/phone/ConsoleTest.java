package com.pelvilio.phone;

import static com.pelvilio.phone.ConsolePage.await;
import static com.pelvilio.phone.ConsolePage.errorCode;
import static com.pelvilio.phone.ConsolePage.find;
import static com.pelvilio.phone.ConsolePage.idle;
import static com.pelvilio.phone.ConsolePage.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pelvilio.phone.core.Bridge;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.PasteImage;
import com.pelvilio.phone.core.SignIn;
import com.pelvilio.phone.core.WebPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The Console shell from the app's start: launching, the bridge, sign-in, pasting a picture and downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConsolePage.Page.class, ConsoleTest.Scripts.class})
public class ConsoleTest {

    /** The page as ConsolePage plays it, keeping every script the app runs in it. */
    @Implements(WebView.class)
    public static class Scripts extends ConsolePage.Page {
        static final List<String> run = new ArrayList<>();
        @Implementation @Override protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            run.add(js);
            super.evaluateJavascript(js, cb);
        }
    }

    static final String HOME = WebPolicy.CONSOLE_ORIGIN + "/";
    static final String CODE = "c0de-0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();
    private ConsolePage page;

    @Before public void clear() { Scripts.run.clear(); }

    @After public void close() { if (page != null) page.close(); }

    /** Launches MainActivity with the intent and forgets what it started on the way (the setup screen). */
    private ConsolePage open(Intent launch) {
        if (page != null) page.close();
        page = new ConsolePage(launch);
        shadowOf(app).clearNextStartedActivities();
        return page;
    }

    private ConsolePage launch() { return open(Intent.makeMainActivity(new ComponentName(app, MainActivity.class))); }

    private WebViewClient client() { return shadowOf(page.web).getWebViewClient(); }

    static WebResourceRequest req(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static WebResourceError error(int code, String text) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return text; }
        };
    }

    /** Installs a browser as the system's default for web links. */
    private void addBrowser(String pkg) throws Exception {
        ComponentName c = new ComponentName(pkg, pkg + ".Browse");
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    private View view(String text) { return find(page.shell.get().getWindow().getDecorView(), TextView.class, text); }

    private static String toast() { return ShadowToast.getTextOfLatestToast(); }

    private static void awaitToast(String text) { await(() -> text.equals(toast())); }

    /** The page's answer to the last script the app ran with a callback. */
    private void answer(String json) { shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue(json); }

    // ---- Launching the Console ----

    @Test public void launchesTheConsole() throws Exception {
        assertEquals(HOME, launch().web.getUrl());
        assertNotNull(page.nonce);
        // A deep link resolves to MainActivity as Android resolves it, and loads cleaned; a rejected one lands on home.
        for (String[] c : new String[][]{{"https://console.vendor.example:443/app/t/42?x=1#m", HOME + "app/t/42?x=1#m"},
                {"https://u@console.vendor.example/app/t/42", HOME}}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(c[0])).addCategory(Intent.CATEGORY_BROWSABLE);
            ResolveInfo ri = app.getPackageManager().resolveActivity(link, 0);
            assertEquals(MainActivity.class.getName(), ri.activityInfo.name);
            assertEquals(c[1], open(link.setClassName(app, ri.activityInfo.name)).web.getUrl());
        }
        // A link to elsewhere goes to the default browser, and the page stays.
        addBrowser("org.example.browser");
        assertTrue(client().shouldOverrideUrlLoading(page.web, req("https://elsewhere.example/doc", true)));
        Intent out = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://elsewhere.example/doc org.example.browser",
            out.getAction() + " " + out.getDataString() + " " + out.getPackage());
        assertEquals(HOME, page.web.getUrl());
        // No network: the offline panel; Retry hides it and reloads the page.
        client().onReceivedError(page.web, req(HOME, true), error(WebViewClient.ERROR_HOST_LOOKUP, "offline"));
        View panel = (View) view("Retry").getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertNotNull(view("No connection. Check the internet, then try again."));
        view("Retry").performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(1, shadowOf(page.web).getReloadInvocations());
    }

    @Test public void navigationsAndLoadErrorsFollowTheirRules() throws Exception {
        launch();
        WebViewClient c = client();
        assertFalse(c.shouldOverrideUrlLoading(page.web, req(HOME + "t/1", true)));
        assertFalse("subframes load as they are", c.shouldOverrideUrlLoading(page.web, req("https://elsewhere.example/", false)));
        assertTrue(c.shouldOverrideUrlLoading(page.web, req("javascript:alert(1)", true)));
        assertNull("a blocked address opens nowhere", shadowOf(app).getNextStartedActivity());
        // With this app as the default browser, or for a mail link, the system chooses.
        addBrowser(app.getPackageName());
        for (String url : new String[]{"https://elsewhere.example/", "mailto:ann@example.org"}) {
            assertTrue(c.shouldOverrideUrlLoading(page.web, req(url, true)));
            assertNull(shadowOf(app).getNextStartedActivity().getPackage());
        }
        // Google's sign-in pages start the app's own sign-in in the browser.
        assertTrue(c.shouldOverrideUrlLoading(page.web, req("https://accounts.google.com/signin", true)));
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(SignIn.START + "?"));
        // A failed subresource leaves the page; a failed main frame is not offered the bridge.
        c.onReceivedError(page.web, req(HOME + "x.js", false), error(WebViewClient.ERROR_CONNECT, "x"));
        View panel = (View) view("Retry").getParent();
        assertEquals(View.GONE, panel.getVisibility());
        ConsolePage.Page.hello = null;
        c.onPageStarted(page.web, HOME, null);
        c.onReceivedError(page.web, req(HOME, true), error(WebViewClient.ERROR_FILE_NOT_FOUND, "gone"));
        c.onPageFinished(page.web, HOME);
        idle();
        assertNull(ConsolePage.Page.hello);
        assertNotNull(view("The Console could not load (gone)."));
        // Retry from a blank page loads home.
        shadowOf(page.web).performNoPageLoadClientCallbacks();
        page.web.loadUrl("about:blank");
        view("Retry").performClick();
        assertEquals(HOME, page.web.getUrl());
    }

    @Test public void webPolicySortsAddressesAndNamesFiles() {
        String[][] cases = {{HOME, "APP"}, {"https://a.console.vendor.example/", "APP"}, {"about:blank", "APP"},
            {"https://a.b.console.vendor.example/", "EXTERNAL"}, {"https://console.vendor.example.evil.example/", "EXTERNAL"},
            {"http://console.vendor.example/", "EXTERNAL"}, {"https://console.vendor.example:8443/", "EXTERNAL"},
            {"tel:+15550100", "EXTERNAL"}, {"https://u@console.vendor.example/", "BLOCK"},
            {"https://accounts.google.com/o/oauth2/v2/auth?x=1", "SIGN_IN_BROWSER"},
            {"https://memory.vendor.example/oauth/google/start", "SIGN_IN_BROWSER"},
            {"https://accounts.google.com/o/oauth2/v2/auth?response_type=code&redirect_uri=https%3A%2F%2Fantigravity.google%2Foauth-callback", "EXTERNAL"}};
        for (String[] c : cases) assertEquals(c[0], c[1], WebPolicy.decide(c[0]).name());
        assertTrue(WebPolicy.bridgeAllowed("HTTPS://console.vendor.example:443/t"));
        for (String no : new String[]{null, "https://a.console.vendor.example/", "https://memory.vendor.example/"})
            assertFalse(no, WebPolicy.bridgeAllowed(no));
        assertEquals("hidden.pdf", WebPolicy.safeFileName("..\\a/..hidden.pdf"));
        assertEquals("Q3 plan.pdf", WebPolicy.safeFileName("Q3: plan?\u0007.pdf"));
        assertEquals("download", WebPolicy.safeFileName("..."));
        String longName = "n".repeat(130) + ".tar.gz";
        assertEquals(longName.substring(longName.length() - 120), WebPolicy.safeFileName(longName));
    }

    // ---- The bridge ----

    @Test public void bridgeAnswersAndRefusesFrames() {
        launch();
        Map<String, Object> hello = page.call("hello");
        assertEquals("2.3.9", result(hello, "app"));
        assertEquals(Bridge.METHODS, result(hello, "methods"));
        assertEquals(false, ((Map<?, ?>) result(page.call("state.get"), "link")).get("linked"));
        assertEquals("unknown_method", errorCode(page.call("files.wipe")));
        // A new load mints a new nonce: a frame with the last one is refused.
        String old = page.nonce;
        page.load();
        assertNotEquals(old, page.nonce);
        Map<String, Object> stale = page.frame(Json.map("v", 1L, "id", 9L, "n", old, "method", "hello"));
        assertEquals("bad_nonce", errorCode(stale));
        assertEquals(9L, Json.num(stale, "id", 0));
        // A page that went off the Console loses the channel on its next frame, unanswered.
        shadowOf(page.web).performNoPageLoadClientCallbacks();
        page.web.loadUrl("https://elsewhere.example/");
        int seen = page.port.getReceivedMessages().size();
        page.port.postMessage(new WebMessage(frame(1, 10, page.nonce, "hello", null)));
        idle();
        assertTrue(page.port.getConnectedPort().isClosed());
        assertEquals(seen, page.port.getReceivedMessages().size());
    }

    private static String frame(long v, long id, String n, String method, Object params) {
        return Json.write(Json.map("v", v, "id", id, "n", n, "method", method, "params", params));
    }

    @Test public void bridgeParsesFramesInOrder() {
        Object[][] refused = {{null, "bad_request", 0}, {"x".repeat(Bridge.MAX_REQUEST_CHARS + 1), "too_large", 0},
            {"[1]", "bad_request", 0}, {frame(1, 0, "N", "hello", null), "bad_request", 0},
            {frame(2, 3, "N", "hello", null), "bad_version", 3}, {frame(1, 3, "old", "no.such", null), "bad_nonce", 3},
            {frame(1, 3, "", "hello", null), "bad_nonce", 3}, {frame(1, 4, "N", "hello", List.of()), "bad_params", 4},
            {frame(1, 4, "N", "permission.open", Json.map("name", "camera")), "bad_params", 4}};
        for (Object[] c : refused) {
            Bridge.Refused r = assertThrows(Bridge.Refused.class, () -> Bridge.parse((String) c[0], "N"));
            assertEquals(c[1], r.code);
            assertEquals(((Integer) c[2]).longValue(), r.id);
        }
        Bridge.Request ok = Bridge.parse(frame(1, 5, "N", "state.get", null), "N");
        assertEquals("state.get", ok.method);
        assertTrue(ok.params.isEmpty());
    }

    // ---- Sign-in ----

    @Test public void signsInThroughTheBrowser() throws Exception {
        launch();
        assertEquals("opened", result(page.call("signin.google"), "message"));
        Map<String, String> q = SignIn.query(shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(SignIn.REDIRECT_SCHEME, q.get("redirect_uri"));
        assertEquals(SignIn.challenge(app.getSharedPreferences("signin", 0).getString("verifier", "")), q.get("code_challenge"));
        // A callback with another state is refused, and the sign-in in flight is spent.
        page.shell.newIntent(callback("state=forged&code=" + CODE));
        assertEquals("That sign-in did not work. Try again.", toast());
        assertNull(app.getSharedPreferences("signin", 0).getString("state", null));
        // The browser's own callback passes; its token exchange finds only a closed port on this machine.
        page.call("signin.google");
        String state = SignIn.query(shadowOf(app).getNextStartedActivity().getDataString()).get("state");
        List<URI> asked = new ArrayList<>();
        ProxySelector was = ProxySelector.getDefault();
        int closed;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = s.getLocalPort(); }
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                asked.add(uri);
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closed)));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        try {
            page.shell.newIntent(callback("state=" + state + "&code=" + CODE));
            awaitToast("Signed in, but the app could not open your Console. Try again.");
        } finally { ProxySelector.setDefault(was); }
        assertEquals(URI.create(SignIn.TOKEN), asked.get(0));
        assertEquals(HOME, page.web.getUrl());
    }

    private static Intent callback(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(SignIn.REDIRECT_SCHEME + "?" + query));
    }

    @Test public void signInChecksEachCallback() {
        // PKCE S256: base64url of SHA-256, unpadded (the value from Python's hashlib).
        assertEquals("ZtNPunH49FD35FWYhT5Tv8I7vRKQJ8uxMaL0_9eHjNA", SignIn.challenge("a".repeat(43)));
        assertThrows(IllegalArgumentException.class, () -> SignIn.begin(SignIn.REDIRECT_SCHEME + "/x", 0));
        SignIn.Pending p = SignIn.begin(SignIn.REDIRECT_SCHEME, 1000);
        String cb = SignIn.REDIRECT_SCHEME + "?state=" + p.state;
        assertEquals(CODE, SignIn.parseCallback(cb + "&code=" + CODE, p, 1000 + 600_000).code);
        String[][] refused = {{cb + "&code=" + CODE, "expired", "601001"}, {cb + "&code=" + CODE, "expired", "999"},
            {SignIn.REDIRECT_APPLINK + "?state=" + p.state + "&code=" + CODE, "wrong_redirect", "1000"},
            {SignIn.REDIRECT_SCHEME + "?state=x&error=access_denied", "state_mismatch", "1000"},
            {cb + "&error=access_denied", "access_denied", "1000"}, {cb + "&error=Bad%20Thing", "error", "1000"},
            {cb + "&code=short", "bad_code", "1000"}};
        for (String[] c : refused) assertEquals(c[0], c[1], SignIn.parseCallback(c[0], p, Long.parseLong(c[2])).error);
        assertEquals("no_pending", SignIn.parseCallback(cb, null, 0).error);
        // A cold start from the browser's callback loads home behind it; a declined sign-in is told so.
        app.getSharedPreferences("signin", 0).edit().putString("state", p.state).putString("verifier", p.verifier)
            .putString("redirect", p.redirect).putLong("started", System.currentTimeMillis()).commit();
        assertEquals(HOME, open(callback("state=" + p.state + "&error=access_denied").setClass(app, MainActivity.class)).web.getUrl());
        assertEquals("Sign-in cancelled.", toast());
    }

    // ---- Pasting a picture ----

    private void clip(ClipData c) { app.getSystemService(ClipboardManager.class).setPrimaryClip(c); idle(); }

    /** A picture on the clipboard: a file Uri the clip says is of that type. */
    private static ClipData picture(String mime, File f) {
        return new ClipData("pic", new String[]{mime}, new ClipData.Item(Uri.fromFile(f)));
    }

    private void paste() { ImagePaste.pasteClipboard(page.shell.get(), page.web); }

    private static String last() { return Scripts.run.isEmpty() ? "" : Scripts.run.get(Scripts.run.size() - 1); }

    @Test public void pastesAClipboardPicture() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        File f = new File(app.getCacheDir(), "pic.png");
        Files.write(f.toPath(), png);
        launch();
        clip(picture("image/png", f));
        // With the keyboard up on the Console, the chip offers the picture.
        Button chip = (Button) view("Paste image");
        assertEquals(View.GONE, chip.getVisibility());
        ((View) chip.getParent()).dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 800)).build());
        assertEquals(View.VISIBLE, chip.getVisibility());
        chip.performClick();
        await(() -> last().contains("new File("));
        String b64 = Base64.getEncoder().encodeToString(png);
        assertTrue(Scripts.run.stream().anyMatch(s -> s.contains(".push('" + b64 + "')")));
        assertTrue(last().contains("'image/png','pasted-"));
        answer("\"ok\"");
        assertEquals("Picture attached. Tap send when you are ready.", toast());
    }

    @Test public void pastingRefusesWhatCannotBeAttached() throws Exception {
        File f = new File(app.getCacheDir(), "pic.png");
        Files.write(f.toPath(), new byte[0]);
        launch();
        clip(ClipData.newPlainText("t", "words"));
        assertFalse(ImagePaste.clipboardHasImage(app));
        paste();
        assertEquals("There is no picture on the clipboard.", toast());
        clip(picture("image/bmp", f));
        paste();
        assertEquals("That picture type cannot be attached.", toast());
        String[][] fails = {{f.getPath() + ".gone", "The picture could not be read."}, {f.getPath(), "The picture was empty."}};
        for (String[] c : fails) {
            clip(picture("image/png", new File(c[0])));
            paste();
            awaitToast(c[1]);
        }
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        paste();
        await(() -> last().contains("new File("));
        // No composer on the page: its pieces are dropped.
        answer("\"no_composer\"");
        assertTrue(last().contains("delete window.__augPaste["));
        assertEquals("Open a chat first, then paste the picture.", toast());
        // The page left the Console while the picture was read.
        shadowOf(page.web).performNoPageLoadClientCallbacks();
        paste();
        page.web.loadUrl("https://elsewhere.example/");
        awaitToast("Open a chat in the Console first.");
        assertEquals("image/png", PasteImage.pick(List.of("image/jpg", "IMAGE/PNG; q=1")));
        assertThrows(IllegalArgumentException.class, () -> PasteImage.attachScript("key123", "image/png", "a'b.png"));
        assertEquals(3, PasteImage.chunks("x".repeat(2 * PasteImage.CHUNK_CHARS + 1)).size());
    }

    // ---- Downloads ----

    /** The page starts a download; Save is pressed once it can be. */
    private AlertDialog download(String url, String cd, String mime) {
        shadowOf(page.web).getDownloadListener().onDownloadStart(url, "UA/1", cd, mime, 6);
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        Button save = d.getButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse("a tap in flight cannot answer it", save.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        save.performClick();
        idle();
        return d;
    }

    @Test public void handsADownloadToDownloadManager() {
        launch();
        AlertDialog d = download(HOME + "files/42", "attachment; filename=\"Q3: plan?.pdf\"", "application/pdf");
        assertEquals("Save Q3 plan.pdf?", shadowOf(d).getTitle().toString());
        ShadowDownloadManager dm = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals(HOME + "files/42", r.getUri().toString());
        assertEquals("Q3 plan.pdf", r.getTitle().toString());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Q3 plan.pdf").getPath(),
            r.getDestination().getPath());
        assertEquals("Downloading Q3 plan.pdf", toast());
    }

    @Test public void savesABlobAndRefusesUnsafeDownloads() {
        launch();
        download("http://files.example/a.pdf", null, "application/pdf");
        assertEquals("Only secure (https) downloads are allowed.", toast());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
        // A blob only the page holds: read out in pieces, then filed in Downloads.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(page.shell.get().getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), saved);
        String blob = "blob:" + HOME + "4f1c";
        download(blob, "attachment; filename=\"notes.txt\"", "text/plain");
        assertTrue(Scripts.run.stream().anyMatch(s -> s.contains("fetch(u)") && s.contains(Json.write(blob))));
        assertEquals("Saving notes.txt", toast());
        ValueCallback<String> poll = shadowOf(page.web).getLastEvaluatedJavascriptCallback();
        poll.onReceiveValue("\"busy\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotSame("busy: asked again", poll, shadowOf(page.web).getLastEvaluatedJavascriptCallback());
        answer("\"chunk:8:QUJD\"");
        assertTrue(last().contains(".substring(4,"));
        answer("\"chunk:8:REVG\"");
        awaitToast("Saved to Downloads: notes.txt");
        assertEquals("ABCDEF", saved.toString());
        // A blob too big, and a blob from a page outside the app.
        download(blob, null, "text/plain");
        answer("\"too_big\"");
        assertEquals("That file is over 25 MB.", toast());
        shadowOf(page.web).performNoPageLoadClientCallbacks();
        page.web.loadUrl("https://elsewhere.example/");
        download(blob, null, "text/plain");
        assertEquals("That download is not allowed.", toast());
    }
}
