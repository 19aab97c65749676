package com.pelvilio.phone;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import com.pelvilio.phone.core.ClipRedact;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.LogBook;
import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.Wire;

import java.util.Collections;
import java.util.Map;

/// One path for the clipboard between the phone and the computer: sending
/// the phone's clipboard out, and setting it on the computer's request.
final class ClipPush {
    private ClipPush() {}

    /**
     * Called exactly once per send(), always on the main thread, on every path.
     */
    interface Done { void done(String message); }

    /// Whether the copying app marked the clip sensitive.
    static boolean sensitive(ClipDescription d) {
        return d != null && d.getExtras() != null
            && d.getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE, false);
    }

    /// Send one clipboard item. The result message is delivered on the main
    /// thread; the network call runs on its own thread.
    static void send(Context ctx, String text, boolean sensitive, String source, Done done) {
        // The application context is used, so the network thread does not hold on to an activity.
        Context app = ctx.getApplicationContext();
        Handler ui = new Handler(Looper.getMainLooper());
        // The refusals are posted rather than called directly. That way done always runs after
        // send() has returned, on the main thread.
        if (!Store.linked(app)) {
            ui.post(() -> done.done("Link this phone in Augmentation AI first."));
            return;
        }
        if (!Store.wanted(app, "clipboard")) {
            ui.post(() -> done.done("Turn on Clipboard in Augmentation AI first."));
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            ui.post(() -> done.done("The clipboard has no text."));
            return;
        }
        // ClipRedact decides whether the item is hidden. The flag is read here, before the thread
        // starts.
        Map<String, Object> item = ClipRedact.item(text, sensitive, source,
            System.currentTimeMillis());
        boolean hidden = Json.bool(item, "hidden", false);
        new Thread(() -> {
            String err;
            String message;
            try {
                new Wire(Store.base(app), Store.token(app))
                    .clip(Collections.singletonList(item));
                err = null;
                message = hidden
                    ? "Hidden: it looked like " + Json.str(item, "why", "a secret")
                        + ". Only a note was sent, not the text."
                    : "Sent to your assistants.";
            } catch (Wire.HttpError e) {
                // The server's plain message is preferred. Otherwise the status code is shown, as
                // in "Not sent (403)."
                err = e.error;
                message = e.plain != null && !e.plain.isEmpty()
                    ? e.plain : "Not sent (" + e.status + ").";
            } catch (Exception e) {
                err = "failed";
                message = "Not sent: no connection.";
            }
            // The log says whether the item went out hidden.
            Store.addLog(app, new LogBook.Entry(System.currentTimeMillis(),
                "clipboard sent \u00b7 " + source + (hidden ? " \u00b7 hidden" : ""),
                Json.num(item, "chars", 0), err));
            // This is an effectively final copy, so the lambda can capture it.
            String finalMsg = message;
            ui.post(() -> done.done(finalMsg));
        }, "clip-send").start();
    }

    /// The computer wrote to the phone's clipboard: put the text on it.
    ///
    /// The write happens on the main thread, and the caller waits up to five
    /// seconds for its result, so a failure is thrown rather than answered
    /// as a success.
    static Map<String, Object> set(Context ctx, Map<String, Object> a)
            throws Exception {
        String text = Json.str(a, "text", "");
        if (text.isEmpty()) throw new OpError("bad_args", "clipboard_set needs text.");
        // The limit counts UTF-16 units, while the returned "chars" counts code points.
        if (text.length() > 20_000)
            throw new OpError("too_big", "That text is too long for the clipboard.");
        // Mark anything that looks like a secret sensitive, whatever was asked.
        boolean mark = Json.bool(a, "sensitive", false) || !ClipRedact.secret(text, false).isEmpty();
        java.util.concurrent.atomic.AtomicReference<String> failed = new java.util.concurrent.atomic.AtomicReference<>();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The clipboard is written on the main thread while this thread waits on the latch.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                ClipboardManager cm = ctx.getSystemService(ClipboardManager.class);
                if (cm == null) { failed.set("No clipboard on this phone."); return; }
                ClipData c = ClipData.newPlainText("Augmentation AI", text);
                if (mark) {
                    PersistableBundle extra = new PersistableBundle();
                    extra.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                    c.getDescription().setExtras(extra);
                }
                cm.setPrimaryClip(c);
            } catch (RuntimeException e) {
                failed.set("Android did not allow setting the clipboard.");
            } finally { done.countDown(); }
        });
        // After a timeout the posted write may still run later.
        if (!done.await(5, java.util.concurrent.TimeUnit.SECONDS))
            throw new OpError("failed", "The clipboard did not answer.");
        if (failed.get() != null) throw new OpError("failed", failed.get());
        // The count is in code points, not UTF-16 units.
        return Json.map("set", true, "chars", (long) text.codePointCount(0, text.length()),
            "marked_sensitive", mark);
    }
}
