package com.pelvilio.phone;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Speak text out loud. On-phone Kokoro when its model is on the phone, otherwise Android's own
 * text-to-speech.
 */
final class Speaker {

    /** Which engine spoke last and its last note, kept because a spoken reply is otherwise invisible afterward. */
    static volatile String lastEngine = "", lastNote = "";
    /**
     * One engine shared by every call, created lazily under LOCK and dropped only when its start
     * fails, so the next call starts it again.
     */
    private static TextToSpeech tts;
    private static volatile boolean ttsReady;
    /** Counted down once the shared engine's start has reported; every caller waits on it. */
    private static CountDownLatch ttsStarted;
    private static final Object LOCK = new Object();

    private Speaker() {}

    /** One sentence on the state of the on-device voice. */
    static String voiceState(Context ctx) {
        if (LocalVoice.ready(ctx)) return "On-phone voice ready";
        if ("kokoro-voice".equals(ModelService.downloadingId)) {
            long tot = ModelService.total, done = ModelService.done;
            // Worked example: 50_000_000 of 200_000_000 bytes reads "25% (50 of 200 MB)". A total
            // of 0 shows 0% rather than dividing by zero.
            long pct = tot > 0 ? 100 * done / tot : 0;
            return "Downloading the on-phone voice: " + pct + "% ("
                    + (done / 1_000_000) + " of " + (tot / 1_000_000) + " MB). Until it is ready, replies use Android's built-in voice.";
        }
        String miss = ModelService.voiceError(ctx);
        return "On-phone voice not downloaded" + (miss != null ? " (" + miss + ")" : "")
                + ". Replies use Android's built-in voice for now.";
    }

    /** Start fetching the Kokoro voice if it is neither on the phone nor already downloading. */
    static void ensureVoice(Context ctx) {
        if (LocalVoice.ready(ctx) || ModelService.downloadingId != null) return;
        try { ModelService.send(ctx, "voice", null); }
        catch (RuntimeException e) { Diag.w("voice auto-download not started", e.getClass().getSimpleName()); }
    }

    /** Blocks until the utterance finishes, so callers running on a worker thread see when the phone frees up. */
    static void say(Context ctx, String engineId, String text) {
        if (text == null || text.trim().isEmpty()) return;
        // Listening is paused only if it was on when the reply started, and the finally block
        // resumes only in that case.
        boolean pausedListen = HubService.listening;
        if (pausedListen) HubService.send(ctx, "pause", "reply");
        try {
            // A Kokoro failure or timeout falls through to Android's engine in the same call.
            if (LocalVoice.ready(ctx) && kokoro(ctx, engineId, text)) { lastEngine = "kokoro"; return; }
            ensureVoice(ctx);                       // so the NEXT reply is the real voice
            lastEngine = android(ctx, text) ? "android-tts" : "none";
        } finally {
            Diag.i("wake reply spoken", "engine=" + lastEngine + " chars=" + text.length());
            if (pausedListen) HubService.send(ctx, "resume");
        }
    }

    /** True only if Kokoro actually produced the utterance-the caller falls back to Android if not. */
    private static boolean kokoro(Context ctx, String engineId, String text) {
        CountDownLatch done = new CountDownLatch(1);
        // The array lets the callback set the result. If the callback never comes, it stays false
        // and Android's voice is used.
        boolean[] ok = { false };
        LocalVoice.speak(ctx, engineId, Collections.singletonList(text), (success, note) -> {
            ok[0] = success;
            lastNote = note == null ? "" : note;
            done.countDown();
        });
        try { done.await(5, TimeUnit.MINUTES); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return ok[0];
    }

    private static boolean android(Context ctx, String text) {
        CountDownLatch ready;
        synchronized (LOCK) {
            if (tts == null) {
                CountDownLatch started = ttsStarted = new CountDownLatch(1);
                // The application context keeps the shared engine from holding on to whatever
                // context the caller passed.
                tts = new TextToSpeech(ctx.getApplicationContext(), status -> {
                    ttsReady = (status == TextToSpeech.SUCCESS);
                    if (!ttsReady) synchronized (LOCK) { tts = null; }
                    started.countDown();
                });
            }
            ready = ttsStarted;
        }
        try { ready.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        if (!ttsReady) { lastNote = "Android text-to-speech is not available"; return false; }

        CountDownLatch spoken = new CountDownLatch(1);
        boolean[] ok = { true };
        // A unique id lets the listener ignore callbacks for any other utterance.
        String id = "wake-" + System.nanoTime();
        synchronized (LOCK) {
            tts.setLanguage(Locale.getDefault());
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String u) {}
                @Override public void onDone(String u) { if (id.equals(u)) spoken.countDown(); }
                @Override public void onError(String u) { if (id.equals(u)) { ok[0] = false; spoken.countDown(); } }
            });
            // Text longer than the engine's limit is cut to one character below it rather than
            // rejected.
            if (text.length() > TextToSpeech.getMaxSpeechInputLength() - 1) {
                text = text.substring(0, TextToSpeech.getMaxSpeechInputLength() - 1);
            }
            // QUEUE_FLUSH drops anything still queued, so only this reply plays.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) return false;
        }
        // On a timeout ok stays true, so a slow utterance still counts as spoken.
        try { spoken.await(3, TimeUnit.MINUTES); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        return ok[0];
    }
}
