package com.pelvilio.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.WakeCommand;
import com.pelvilio.phone.core.Wire;
import com.k2fsa.sherpa.onnx.SpeechSegment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Listening Mode. The hub listener hands over each finished speech segment; one that a
 * spoken wake name claims is written down on the phone and becomes a voice turn for that
 * wake's assistant, or a text-message draft, and the outcome is read out loud. */
final class AmbientTap {
    private AmbientTap() {}

    /** Speech to text. AmbientAsr sets {@link #transcriber} once its model is loaded. */
    interface Transcriber { String transcribe(float[] pcm16k, int sampleRate); }
    static volatile Transcriber transcriber;

    /** The listener's sample rate. */
    private static final int RATE = VoiceHub.RATE;

    /** Wakes waiting for the utterance that carries their command, oldest first. */
    private static final List<WakeCommand.Pending> PENDING = new ArrayList<>();

    /** Segments are handled one at a time, in the order heard, off the capture thread. */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ambient-tap");
        t.setDaemon(true);
        return t;
    });

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("ambient", Context.MODE_PRIVATE); }

    /** The disclosure was accepted (AmbientConsentActivity) and Listening Mode is switched on. */
    static boolean ready(Context c) {
        SharedPreferences p = prefs(c);
        return p.getInt("accepted_disclosure", 0) == 1 && p.getBoolean("on", false);
    }

    static void setOn(Context c, boolean on) {
        prefs(c).edit().putBoolean("on", on).apply();
    }

    /** Listening Mode listens with the screen off, and so do wake words when the owner said so. */
    static boolean listenScreenOff(Context c) {
        return ready(c) || VoiceHub.screenOff(c);
    }

    /** While Listening Mode is on, a name sends its command in the background and opens no call. */
    static boolean silentNames(Context c) {
        return ready(c);
    }

    /** One finished VAD segment, from the capture thread. */
    static void offer(Context c, SpeechSegment seg) {
        if (seg == null || seg.samples == null || seg.samples.length == 0 || !ready(c)) return;
        // The segment ends now; its length at 16 kHz tells when it began.
        long end = System.currentTimeMillis();
        long start = end - seg.samples.length * 1000L / RATE;
        // A copy, since the listener pops the segment as soon as this returns.
        float[] pcm = Arrays.copyOf(seg.samples, seg.samples.length);
        Context app = c.getApplicationContext();
        WORK.execute(() -> heard(app, pcm, start, end));
    }

    private static void heard(Context c, float[] pcm, long start, long end) {
        // Only speech that a wake may claim is written down.
        if (!claimable(start, end)) return;
        Transcriber t = transcriber;
        if (t == null) t = AmbientAsr.ifReady(c);
        if (t == null) return; // the speech model is not on the phone yet
        String said;
        try {
            // The second argument is the sample rate: AmbientAsr feeds it to the stream as such.
            said = t.transcribe(pcm, RATE);
        } catch (RuntimeException e) {
            Diag.w("ambient transcribe failed", e.getClass().getSimpleName());
            return;
        }
        if (said == null) said = "";
        WakeCommand.Pending wake = null;
        String command = "";
        synchronized (PENDING) {
            for (WakeCommand.Pending p : PENDING) {
                if (!p.claims(start, end)) continue;
                command = WakeCommand.stripName(said, p.label);
                if (WakeCommand.enough(command)) { wake = p; break; }
            }
            // A wake carries one command; it stays pending until one comes or it expires.
            if (wake != null) PENDING.remove(wake);
        }
        if (wake == null) return;
        WakeCommand.Pending p = wake;
        String cmd = command;
        // The answer can take minutes; the next segments go on meanwhile.
        new Thread(() -> turn(c, p, cmd, end), "ambient-turn").start();
    }

    private static boolean claimable(long start, long end) {
        long now = System.currentTimeMillis();
        synchronized (PENDING) {
            PENDING.removeIf(p -> p.expired(now));
            for (WakeCommand.Pending p : PENDING) if (p.claims(start, end)) return true;
        }
        return false;
    }

    /** A text message is drafted on the phone; anything else, or a draft the phone can't
     *  settle, goes to the wake's assistant. The outcome is said out loud. */
    private static void turn(Context c, WakeCommand.Pending p, String said, long heardAt) {
        WakeCommand.Intent in = WakeCommand.parse(said);
        String drafted = "text".equals(in.kind) ? draft(c, in) : null;
        Speaker.say(c, p.threadId, drafted != null ? drafted : ask(c, p, said, heardAt).spoken());
    }

    /** Opens the messaging app with the text for the owner to check and send; null when the
     *  contact can't be settled here (the assistant then looks it up and drafts it). */
    private static String draft(Context c, WakeCommand.Intent in) {
        try {
            Map<String, Object> r = TextOps.draft(c, Json.map("name", in.contact, "text", in.body));
            return "The text to " + Json.str(r, "name", in.contact) + " is ready. Check it, then press send.";
        } catch (Exception e) {
            Diag.i("ambient draft left to the assistant", e.getClass().getSimpleName());
            return null;
        }
    }

    /** Hands the command to the wake's assistant through the phone service and waits for
     *  its answer, at most {@link WakeCommand#WAIT_MS}. */
    private static WakeCommand.Outcome ask(Context c, WakeCommand.Pending p, String said, long heardAt) {
        Map<String, Object> body = WakeCommand.ask(p,
                WakeCommand.message(p, said, Build.MODEL, heardAt, TimeZone.getDefault()));
        String text = Json.str(body, "text", "");
        Wire wire = new Wire(Store.base(c), Store.token(c));
        WakeCommand.Outcome o = null;
        try {
            Map<String, Object> res = "dot".equals(p.route) ? wire.assistantAskDot(text)
                    : wire.assistantAsk(text, Json.str(body, "thread_id", null));
            o = WakeCommand.Outcome.start(p.label, Json.bool(res, "delivered", false),
                    Json.str(res, "turn_id", ""));
            int seq = 0;
            long deadline = System.currentTimeMillis() + WakeCommand.WAIT_MS;
            while (o.waiting() && System.currentTimeMillis() < deadline) {
                long asked = System.currentTimeMillis();
                Map<String, Object> wr = wire.assistantWait(o.turn, 30, seq);
                seq = (int) Json.num(wr, "next_seq", seq);
                o.update(Json.str(wr, "status", ""), Json.str(wr, "reply", ""),
                        Json.str(wr, "error", ""));
                // A server that answers at once is not polled in a tight loop.
                if (o.waiting() && System.currentTimeMillis() - asked < 100) Thread.sleep(200);
            }
        } catch (IOException e) {
            Diag.w("ambient turn failed", e.getMessage());
            if (o == null) o = WakeCommand.Outcome.start(p.label, false, "");
            o.update("error", "", e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return o != null ? o : WakeCommand.Outcome.start(p.label, false, "");
    }

    /** A spotted name while Listening Mode is on: routed like a wake word and kept for the
     *  utterance that claims it. False when it can't be routed. */
    static boolean wakeHit(Context c, String keyword, long atMs) {
        Hub.Route r = Hub.routeWake(VoiceHub.activeTable(c), keyword,
                VoiceHub.lastThread(c), t -> false);
        WakeCommand.Pending p = WakeCommand.pending(r, atMs);
        if (p == null) return false;
        synchronized (PENDING) {
            PENDING.removeIf(w -> w.expired(atMs));
            PENDING.add(p);
        }
        return true;
    }
}
