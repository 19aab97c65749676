package com.pelvilio.phone;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.Backoff;
import com.pelvilio.phone.core.Bridge;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.LogBook;
import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.RecordPlan;
import com.pelvilio.phone.core.Wire;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The phone link: a foreground service that, while the phone is linked and the link is not switched
 * off, long-polls the phone service for assistants' requests, runs each one whose switch is on and
 * posts its result. It shares StatusNotification's entry with the listener.
 */
public final class LinkService extends Service {

    static final String LINK_OFF = "com.pelvilio.phone.LINK_OFF";
    static final String LINK_ON = "com.pelvilio.phone.LINK_ON";
    /** How long one request may take; record waits as RecordPlan.jobWaitMs says. */
    static final long JOB_MS = 30_000L;

    static volatile LinkService instance;

    private final Backoff backoff = new Backoff();
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The polling thread; a thread that is no longer this one stops at its next turn. */
    private volatile Thread poller;
    private volatile boolean fg;

    static void start(Context c) {
        c.startForegroundService(new Intent(c, LinkService.class));
    }

    /** The link service runs in the foreground. */
    static boolean isOn() {
        LinkService s = instance;
        return s != null && s.fg;
    }

    /** An assistant is acting on the screen right now. */
    static boolean handsOnNow() {
        return ScreenService.acting();
    }

    /** Ends the assistant's screen session now: the running act or run stops at its next check. */
    void handsOff() {
        ScreenService.stopActing();
        StatusNotification.refresh(this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        // A null intent is a sticky restart by Android, handled as a start.
        String act = intent == null ? null : intent.getAction();
        // LINK_OFF comes with a plain start, so it returns before any foreground start.
        if (LINK_OFF.equals(act)) {
            Store.setLinkOff(this, true);
            halt("Phone link is off.");
            return START_NOT_STICKY;
        }
        if (LINK_ON.equals(act)) Store.setLinkOff(this, false);
        try {
            foreground();
        } catch (RuntimeException e) {
            Diag.w("link", "could not start: " + e.getClass().getSimpleName());
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!Store.linked(this) || Store.linkOff(this)) {
            halt(Store.linked(this) ? "Phone link is off." : "");
            return START_NOT_STICKY;
        }
        if (poller == null) {
            Thread t = new Thread(this::loop, "link-poll");
            poller = t;
            t.start();
        }
        return START_STICKY;
    }

    private void foreground() {
        fg = true;
        Notification n = StatusNotification.build(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(StatusNotification.ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else startForeground(StatusNotification.ID, n);
        } catch (RuntimeException e) {
            fg = false;
            throw e;
        }
        StatusNotification.refresh(this, true);
    }

    /** Stops polling and the service; the notification stays while the listener runs. */
    private void halt(String why) {
        Thread t = poller;
        poller = null;
        if (t != null) t.interrupt();
        fg = false;
        if (!why.isEmpty()) Store.setStatus(why, false);
        stopForeground(HubService.isOn() ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        stopSelf();
        StatusNotification.refresh(this, true);
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        Thread t = poller;
        poller = null;
        if (t != null) t.interrupt();
        fg = false;
        handsOff();
        StatusNotification.refresh(this, true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    // ── Polling ───────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private void loop() {
        Thread me = Thread.currentThread();
        String why = "";
        Store.setStatus("Connecting…", false);
        while (poller == me) {
            if (!Store.linked(this)) break;
            if (Store.linkOff(this)) { why = "Phone link is off."; break; }
            String base = Wire.checkBase(Store.base(this));
            if (base == null) { why = "The phone service address is not valid."; break; }
            Wire wire = new Wire(base, Store.token(this));
            try {
                Map<String, Object> r = wire.poll(Store.pollWait(this), state());
                // Switched off while the poll was open: what it handed out is not run.
                if (poller != me) break;
                backoff.reset();
                Store.setStatus("Connected.", true);
                if (r.get("dot") instanceof Boolean) Store.setDotGranted(this, Json.bool(r, "dot", false));
                Object list = r.get("requests");
                if (list instanceof List) {
                    for (Object o : (List<?>) list) if (o instanceof Map) begin(wire, (Map<String, Object>) o);
                }
            } catch (IOException e) {
                // A thread that was stopped meanwhile reports nothing.
                if (poller != me) break;
                Wire.HttpError h = e instanceof Wire.HttpError ? (Wire.HttpError) e : null;
                if (h != null && h.status == 401) {
                    Store.forget(this);
                    why = "This phone was unlinked.";
                    break;
                }
                if (!rest(h == null ? "No connection to the phone service."
                        : h.plain.isEmpty() ? "The phone service answered " + h.status + "." : h.plain)) break;
            }
        }
        String line = why;
        main.post(() -> { if (poller == me) halt(line); });
    }

    /** Waits out the backoff after a failure; false when the wait was interrupted. */
    private boolean rest(String why) {
        long ms = backoff.nextDelayMs();
        Store.setStatus(why + " Trying again in " + ms / 1000 + " s.", false);
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** What the phone service is told with each poll. */
    private Map<String, Object> state() {
        return Json.map(
                "abilities", Access.abilities(this),
                "full_control", Store.fullControl(this),
                "can_send_sms", Access.canSendSms(this),
                "hands_on", handsOnNow(),
                "device_id", Store.deviceId(this),
                "app", Wire.APP_VERSION,
                "android", Build.VERSION.RELEASE,
                "model", Build.MODEL);
    }

    // ── Requests ──────────────────────────────────────────────────────────

    /** Runs one request on its own thread, so a long one does not hold up the polling. */
    private void begin(Wire wire, Map<String, Object> req) {
        String id = Json.str(req, "id", "");
        if (id.isEmpty()) return;
        String tool = Json.str(req, "tool", "");
        Map<String, Object> a = Json.obj(req, "args");
        Map<String, Object> args = a == null ? Json.map() : a;
        new Thread(() -> answer(wire, id, tool, args), "link-" + tool).start();
    }

    /** Runs the request, logs it and posts {id, ok, result} or {id, ok, error, message}. */
    private void answer(Wire wire, String id, String tool, Map<String, Object> args) {
        Map<String, Object> body = Json.map("id", id);
        String refused = null;
        long bytes = 0;
        try {
            Map<String, Object> out = run(tool, args);
            if (out == null) out = Json.map();
            if (!Bridge.clean(out)) {
                throw new OpError("failed", "The answer held a field that looked secret, so it was not sent.");
            }
            body.put("ok", true);
            body.put("result", out);
            bytes = Json.bytes(out).length;
        } catch (Exception e) {
            // Anything that is not an OpError is a failure of the phone, told without its details.
            refused = e instanceof OpError ? ((OpError) e).error : "failed";
            body.put("ok", false);
            body.put("error", refused);
            body.put("message", e instanceof OpError ? e.getMessage() : "The phone could not do that.");
        }
        Store.addLog(this, new LogBook.Entry(System.currentTimeMillis(),
                LogBook.describe(tool, args), bytes, refused));
        try {
            if (wire.result(body) == 410) Diag.i("link result", "no longer wanted");
        } catch (IOException e) {
            Diag.w("link result not sent", e.getClass().getSimpleName());
        }
    }

    /** The switch each tool needs, or null for a tool this phone does not know. */
    static String ability(String tool) {
        switch (tool) {
            case "text_send": case "text_draft": case "contact_lookup": case "messages":
                return "messages";
            case "open": case "apps": case "screen": case "act": case "run":
                return "screen";
            case "record": return "record";
            case "clipboard_set": return "clipboard";
            case "notifications": return "notifications";
            case "files_list": case "file_read": case "files_search": return "files";
            default: return null;
        }
    }

    private Map<String, Object> run(String tool, Map<String, Object> a) throws Exception {
        String ability = ability(tool);
        if (ability == null) throw new OpError("unsupported", "This phone does not know that request.");
        if (!Access.on(this, ability)) {
            String label = Abilities.label(ability);
            throw new OpError("off", Store.wanted(this, ability)
                    ? label + " is on, but the phone has not allowed it yet."
                    : label + " is off on this phone. The owner can turn it on in the app.");
        }
        long deadline = System.currentTimeMillis()
                + ("record".equals(tool) ? RecordPlan.jobWaitMs(RecordPlan.seconds(a)) : JOB_MS);
        switch (tool) {
            case "record": return Recorder.run(this, a, deadline);
            case "clipboard_set": return ClipPush.set(this, a);
            case "notifications": return NotifListener.read(this, a);
            case "files_list": case "file_read": case "files_search":
                return FileOps.run(this, tool, a, deadline);
            case "screen": case "act": case "run": return ScreenService.run(this, tool, a, deadline);
            // text_send, text_draft, contact_lookup, open, messages and apps
            default: return TextOps.run(this, tool, a, deadline);
        }
    }
}
