package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The Console page's side of the app, for tests and the start: MainActivity launched as Android
 * launches it, its page load finished, and the bridge's port and nonce taken as the page's catcher
 * takes them. Test classes that use it name {@link Page} in their {@code @Config(shadows = …)}.
 */
final class ConsolePage {

    /** Plays the page: runs the catcher and keeps the hello the app posts to the top window. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        static WebMessage hello;
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> cb) {
            super.evaluateJavascript(js, cb);
            if (PhoneBridge.CATCHER.equals(js)) cb.onReceiveValue("null");
        }
        @Implementation protected void postWebMessage(WebMessage m, Uri origin) { hello = m; }
    }

    final ActivityController<MainActivity> shell;
    final WebView web;
    RoboWebMessagePort port;
    String nonce;
    private long ids;

    /** Launches MainActivity with the intent and lets the page it loads finish. */
    ConsolePage(Intent launch) {
        // Robolectric has no external storage until one is added; the switches ask about it.
        ShadowEnvironment.addExternalDir("sdcard");
        Page.hello = null;
        shell = Robolectric.buildActivity(MainActivity.class, launch).setup();
        web = find(shell.get().getWindow().getDecorView(), WebView.class, null);
        load();
    }

    /** The page load's callbacks, as a finished load of the current URL gives them. */
    void load() {
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(web.getUrl());
        idle();
        if (Page.hello != null) {
            port = (RoboWebMessagePort) Page.hello.getPorts()[0];
            nonce = Page.hello.getData().substring(19);
        }
    }

    /** Sends one bridge frame and returns the reply with its id. */
    Map<String, Object> call(String method, Object... params) {
        long id = ++ids;
        return frame(Json.map("v", 1L, "id", id, "n", nonce, "method", method, "params", Json.map(params)));
    }

    /** Sends a frame and waits for the reply that answers it (a refusal may carry id 0). */
    Map<String, Object> frame(Map<String, Object> frame) {
        int seen = port.getReceivedMessages().size();
        port.postMessage(new WebMessage(Json.write(frame)));
        long id = Json.num(frame, "id", 0);
        Object[] reply = new Object[1];
        await(() -> {
            for (String s : port.getReceivedMessages().subList(seen, port.getReceivedMessages().size())) {
                Map<String, Object> m = Json.parseObject(s);
                long got = Json.num(m, "id", -1);
                if (m.containsKey("ok") && (got == id || got == 0)) reply[0] = m;
            }
            return reply[0] != null;
        });
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) reply[0];
        return m;
    }

    static Object result(Map<String, Object> reply, String key) {
        assertEquals(reply.toString(), true, reply.get("ok"));
        return Json.obj(reply, "result").get(key);
    }

    static String errorCode(Map<String, Object> reply) {
        assertEquals(reply.toString(), false, reply.get("ok"));
        return Json.str(Json.obj(reply, "error"), "code", "");
    }

    void close() {
        shell.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The first view of the type, with that text (or hint) when one is given. */
    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || (v instanceof TextView && text.equals(String.valueOf(
                v instanceof EditText ? ((EditText) v).getHint() : ((TextView) v).getText()))))) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        return null;
    }
}
