/*
 * Keeps the hub's settings in a private SharedPreferences store, builds the on-device keyword
 * spotter and voice-activity detector from model assets copied into internal storage, and provides
 * mic capture plus helpers that test a phrase against recorded audio. The stored table is parsed
 * and normalized by table, then either combined with the phone's dot gesture or replaced by
 * AssistantsStore's table in activeTable; state reports it alongside live HubService fields.
 * parkSystemIntent records incoming intents as sessions on the one shared VoiceSession and honours
 * their extras only when they carry this process's token. spotter and vad each call modelDir
 * first, so the model files are in place before sherpa-onnx loads them.
 */
package com.pelvilio.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.pelvilio.phone.core.AssistantMic;
import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OwnerGate;
import com.pelvilio.phone.core.SignIn;
import com.pelvilio.phone.core.VoiceSession;
import com.pelvilio.phone.core.WakeWords;
import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.Vad;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/** Shared state and helpers for the hub: the persisted preference store
 *  and the small KWS model helpers. The models ship with the APK and
 *  are copied to internal storage on first use (a path sherpa-onnx's
 *  native side can open). */
final class VoiceHub {

    /** Model files, copied once out of the APK assets into internal
     *  storage. */
    static final String KWS_DIR = "kws";
    /**
     * The three transducer files share one name stem. modelDir copies them from the KWS_DIR asset
     * folder, and spotter points the encoder, decoder and joiner paths at those copies.
     */
    static final String ENCODER = "encoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx";
    static final String DECODER = "decoder-epoch-12-avg-2-chunk-16-left-64.int8.onnx";
    static final String JOINER = "joiner-epoch-12-avg-2-chunk-16-left-64.int8.onnx";
    static final String VAD_DIR = "vad";

    /**
     * Extra key under which internal senders attach internalToken(); isTrustedInternal reads it
     * back.
     */
    static final String EXTRA_INTERNAL_TOKEN = "com.pelvilio.phone.INTERNAL_TOKEN";

    /**
     * Sample rate shared by the mic, the VAD and the spotter streams.
     */
    static final int RATE = 16000;
    /**
     * 512 samples is 32 ms at 16 kHz; record also uses it as its read chunk size.
     */
    static final int FRAME = 512; // VAD window

    /** Run whenever a system intent is parked as a voice session. */
    static final CopyOnWriteArrayList<Runnable> SESSION_LISTENERS =
        new CopyOnWriteArrayList<>();
    /**
     * Counter behind parked intent ids; the first id handed out is "i_1".
     */
    private static final AtomicLong intentIds = new AtomicLong();
    /**
     * Built during class initialization with whatever HubService.nativeMic holds at that moment,
     * because nativeMicHolder reads the field only once.
     */
    static final VoiceSession voice =
        new VoiceSession(nativeMicHolder());
    /**
     * Drawn fresh from SignIn.random every time the class is initialized, so a token from an
     * earlier process never matches.
     */
    private static final String INTERNAL_TOKEN = SignIn.random(18);
    /**
     * Accepts "thr_" followed by 1 to 64 letters, digits, underscores or hyphens. For example,
     * "thr_ab-1" matches, while "thr_" alone and "thr_a b" do not.
     */
    static final Pattern VALID_THREAD =
        Pattern.compile("^thr_[A-Za-z0-9_-]{1,64}$");
    /**
     * Filled lazily by bpe(ctx) under the class lock.
     */
    private static WakeWords.Bpe bpe;

    private VoiceHub() {}

    /**
     * Holds the keys table, synced_ms, dot_wake, screen_off and last_thread.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("hub", Context.MODE_PRIVATE);
    }

    static Hub.Settings table(Context ctx) {
        try {
            // A missing key yields the JSON text null, which is parsed and normalized. Any
            // RuntimeException from a corrupt stored value falls back to Hub.normalize(null), so
            // callers never see a parse error.
            return Hub.normalize(Json.parse(
                prefs(ctx).getString("table", "null")));
        } catch (RuntimeException e) {
            return Hub.normalize(null);
        }
    }

    /**
     * Table and timestamp go through one editor, so they are committed together; apply writes
     * asynchronously. state reports synced_ms.
     */
    static void saveTable(Context ctx, Hub.Settings s) {
        prefs(ctx).edit()
            .putString("table", Json.write(s.toMap()))
            .putLong("synced_ms", System.currentTimeMillis())
            .apply();
    }

    /** The phone's own gesture needs a linked account and either the
     *  granted DOT or the interim owner. */
    static boolean dotAvailable(Context ctx) {
        // Requires the link first, then either the stored DOT grant or OwnerGate's interim-owner
        // check on the linked account.
        return Store.linked(ctx) &&
            (Store.dotGranted(ctx) || OwnerGate.interimOwner(Store.account(ctx)));
    }

    /** A missing "dot_wake" preference counts as ON. */
    static boolean dotEnabled(Context ctx) {
        return dotAvailable(ctx) && prefs(ctx).getBoolean("dot_wake", true);
    }

    static Hub.Settings activeTable(Context ctx) {
        Hub.Settings local = table(ctx);
        // When AssistantsStore is active, its table replaces the local one, and only the local
        // enabled flag is carried over.
        if (AssistantsStore.active(ctx)) {
            return AssistantsStore.table(ctx, local.enabled);
        }
        // Otherwise the local table is returned with the phone dot entry applied according to
        // dotEnabled.
        return Hub.withPhoneDot(local, dotEnabled(ctx));
    }

    /** Screen-off monitoring defaults OFF. */
    static boolean screenOff(Context ctx) {
        return prefs(ctx).getBoolean("screen_off", false);
    }

    static void setScreenOff(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("screen_off", on).apply();
    }

    /** Watch recording changes until the page's session is gone (or no
     *  longer retiring), then stop watching and resume the hub. */
    static void retirePage(Context ctx, String session) {
        AudioManager audio = ctx.getSystemService(AudioManager.class);
        // Without an AudioManager nothing is watched and the hub is not resumed from here.
        if (audio == null) return;
        // Recording callbacks and the initial check both run on the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        AudioManager.AudioRecordingCallback cb =
            new AudioManager.AudioRecordingCallback() {
                void check() {
                    try {
                        // pageGone is told whether any recording is active on the device right
                        // now, since check reads the active configurations itself rather than
                        // using the callback's list.
                        boolean done = voice.pageGone(session,
                            !audio.getActiveRecordingConfigurations().isEmpty());
                        // Once the page is done, or the session is no longer retiring, the
                        // callback unregisters itself, so resumeAfterPage runs once for this
                        // watch.
                        if (done || !voice.isRetiring(session)) {
                            audio.unregisterAudioRecordingCallback(this);
                            HubService.resumeAfterPage();
                        }
                    } catch (RuntimeException ignored) {
                        // On failure the callback stays registered and tries again on the next
                        // recording change.
                        Diag.i("voice-page-release", "capture state unavailable");
                    }
                }
                @Override
                public void onRecordingConfigChanged(
                    List<AudioRecordingConfiguration> configs) {
                    check();
                }
            };
        try {
            audio.registerAudioRecordingCallback(cb, main);
            // Posts an immediate check so that a page whose capture already ended still resumes
            // the hub without waiting for a system event. The empty list is never read.
            main.post(() -> cb.onRecordingConfigChanged(Collections.emptyList()));
        } catch (RuntimeException e) {
            // If registration throws, the initial check is never posted and the hub is not resumed
            // by this call.
            Diag.i("voice-page-release", "capture state unavailable");
        }
    }

    /** The thread id of the last voice session, or null if none. */
    static String lastThread(Context ctx) {
        // An empty stored string stands for no thread.
        String t = prefs(ctx).getString("last_thread", "");
        return t.isEmpty() ? null : t;
    }

    static void setLastThread(Context ctx, String id) {
        // Only the "thr_" prefix is checked here, not VALID_THREAD. Other ids, and null, are
        // silently dropped.
        if (id != null && id.startsWith("thr_")) {
            prefs(ctx).edit().putString("last_thread", id).apply();
        }
    }

    /** The BPE vocabulary shipped as an asset. */
    static synchronized WakeWords.Bpe bpe(Context ctx) throws Exception {
        // Holding the class lock means concurrent first callers parse the vocabulary only once.
        if (bpe == null) {
            try (InputStream in = ctx.getAssets().open(KWS_DIR + "/kws_bpe_vocab.json")) {
                bpe = new WakeWords.Bpe(Json.parseObject(
                    new String(readAll(in), StandardCharsets.UTF_8)));
            }
        }
        return bpe;
    }

    /**
     * Reads the whole stream into memory, 64 KiB at a time, until read stops returning data.
     */
    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /** Ensure the model files exist on internal storage; returns the
     *  root directory. Atomic rename so a crash mid-copy never leaves a
     *  truncated model that sherpa-onnx would try to load. */
    static synchronized File modelDir(Context ctx) throws Exception {
        // All models and keywords.txt live under this one folder.
        File root = new File(ctx.getFilesDir(), "voicehub-v1");
        String[][] files = {
            {KWS_DIR, ENCODER}, {KWS_DIR, DECODER}, {KWS_DIR, JOINER},
            {KWS_DIR, "tokens.txt"}, {VAD_DIR, "silero_vad.onnx"},
        };
        for (String[] f : files) {
            File dst = new File(root, f[1]);
            // A file that already exists and is non-empty is kept as is, so later calls cost only
            // these checks.
            if (dst.isFile() && dst.length() > 0) continue;
            // The folder is created only when some file actually needs copying.
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IllegalStateException("no model folder");
            }
            // Each asset is copied to a ".part" file and then renamed. A leftover ".part" file is
            // truncated by FileOutputStream on the next attempt.
            File tmp = new File(root, f[1] + ".part");
            try (InputStream in = ctx.getAssets().open(f[0] + "/" + f[1]);
                 OutputStream out = new java.io.FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(dst)) throw new IllegalStateException("model copy failed");
        }
        return root;
    }

    /** Write a keywords file for `specs` (tokenized via the shipped
     *  BPE vocabulary) and return it. */
    static File keywordsFile(Context ctx, List<WakeWords.Spec> specs) throws Exception {
        WakeWords.Lines kw = WakeWords.keywordLines(specs, bpe(ctx));
        // Every call overwrites the single keywords.txt, so each spotter reads the spec list
        // written just before it is built.
        File f = new File(modelDir(ctx), "keywords.txt");
        try (OutputStream out = new java.io.FileOutputStream(f)) {
            out.write(kw.text.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Build the spotter (single-thread zipformer2 + tokens.txt + the
     *  shared keywords file) over `specs`. */
    static KeywordSpotter spotter(Context ctx, List<WakeWords.Spec> specs) throws Exception {
        File dir = modelDir(ctx);
        com.k2fsa.sherpa.onnx.KeywordSpotterConfig cfg =
            new com.k2fsa.sherpa.onnx.KeywordSpotterConfig();
        cfg.modelConfig.transducer.encoder = new File(dir, ENCODER).getPath();
        cfg.modelConfig.transducer.decoder = new File(dir, DECODER).getPath();
        cfg.modelConfig.transducer.joiner = new File(dir, JOINER).getPath();
        cfg.modelConfig.tokens = new File(dir, "tokens.txt").getPath();
        // Single-threaded zipformer2 transducer using the copied tokens.txt.
        cfg.modelConfig.modelType = "zipformer2";
        cfg.modelConfig.numThreads = 1;
        cfg.keywordsFile = keywordsFile(ctx, specs).getPath();
        return new KeywordSpotter(cfg);
    }

    static Vad vad(Context ctx) throws Exception {
        com.k2fsa.sherpa.onnx.VadModelConfig cfg =
            new com.k2fsa.sherpa.onnx.VadModelConfig();
        cfg.sileroVadModelConfig.model = new File(modelDir(ctx), "silero_vad.onnx").getPath();
        // Speech probability cutoff 0.5, silence of at least 0.25 s ends a segment, speech shorter
        // than 0.1 s is ignored, and segments are capped at 8 s. Each call loads a new model
        // instance.
        cfg.sileroVadModelConfig.threshold = 0.5f;
        cfg.sileroVadModelConfig.minSilenceDuration = 0.25f;
        cfg.sileroVadModelConfig.minSpeechDuration = 0.1f;
        cfg.sileroVadModelConfig.windowSize = FRAME;
        cfg.sileroVadModelConfig.maxSpeechDuration = 8f;
        cfg.sampleRate = RATE;
        cfg.numThreads = 1;
        return new Vad(cfg);
    }

    /** A 16 kHz mono PCM16 voice-recognition mic; throws if it cannot
     *  be initialized. */
    static AudioRecord mic() {
        // getMinBufferSize returns a negative error code on failure, so Math.max always leaves a
        // buffer of at least 4096 bytes.
        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
            RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096));
        // The native recorder is released before throwing, so a failed open does not hold the mic.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("microphone busy");
        }
        return record;
    }

    /** Fixed-gain int16 -> float normalization. */
    static float[] toFloat(short[] src, int len) {
        float[] out = new float[len];
        // Dividing by 32768 maps -32768 to -1.0 and 32767 to about 0.99997.
        for (int i = 0; i < len; i++) out[i] = src[i] / 32768.0f;
        return out;
    }

    /** One-shot capture of the given number of seconds. */
    static float[] record(double seconds) {
        AudioRecord r = mic();
        // For example, 2.5 s gives 40000 samples.
        int want = (int) (seconds * RATE);
        float[] out = new float[want];
        short[] buf = new short[FRAME];
        int pos = 0;
        try {
            r.startRecording();
            while (pos < want) {
                // Each read asks for at most FRAME samples and never more than are still wanted.
                int n = r.read(buf, 0, Math.min(FRAME, want - pos));
                // On an error code or a zero read, capture stops early. The remaining samples stay
                // zero, so the array length is always want.
                if (n <= 0) break;
                for (int i = 0; i < n; i++) out[pos + i] = buf[i] / 32768.0f;
                pos += n;
            }
        } finally {
            // stop can throw, for example if recording never started; it is ignored so that
            // release still runs.
            try { r.stop(); } catch (RuntimeException ignored) {}
            r.release();
        }
        return out;
    }

    /** A spotter over just this phrase and the number of pieces in
     *  which it detects. */
    static int hits(Context ctx, String id, String phrase, double boost,
                    double threshold, List<float[]> pieces) throws Exception {
        // Each call builds a new spotter, which rewrites keywords.txt and loads the models again.
        List<WakeWords.Spec> one = new ArrayList<>();
        one.add(new WakeWords.Spec(id, phrase, boost, threshold));
        KeywordSpotter spotter = spotter(ctx, one);
        int count = 0;
        try {
            for (float[] piece : pieces) {
                // A fresh stream per piece keeps decoder state from carrying over between pieces.
                com.k2fsa.sherpa.onnx.OnlineStream s = spotter.createStream("");
                try {
                    s.acceptWaveform(piece, RATE);
                    // tail padding so a detection at the very end flushes
                    s.acceptWaveform(new float[RATE / 2], RATE);
                    s.inputFinished();
                    boolean any = false;
                    while (spotter.isReady(s)) {
                        spotter.decode(s);
                        com.k2fsa.sherpa.onnx.KeywordSpotterResult r = spotter.getResult(s);
                        if (r != null && r.keyword != null && !r.keyword.isEmpty()) {
                            any = true;
                            // reset the stream after a detection
                            spotter.reset(s);
                        }
                    }
                    // A piece counts once, however many detections it produced.
                    if (any) count++;
                } finally {
                    s.release();
                }
            }
        } finally {
            spotter.release();
        }
        return count;
    }

    /** Split a recording into whole 2.6 s windows. A sub-window tail
     *  is dropped. */
    static List<float[]> pieces(float[] audio) {
        List<float[]> out = new ArrayList<>();
        // 2.6 × 16000 = 41600 samples. An 8 s recording of 128000 samples gives 3 pieces, and the
        // last 3200 samples are dropped.
        int window = (int) (2.6 * RATE);
        for (int pos = 0; pos + window <= audio.length; pos += window) {
            float[] piece = new float[window];
            System.arraycopy(audio, pos, piece, 0, window);
            out.add(piece);
        }
        return out;
    }

    /** Snapshot of the hub state as a JSON-ready map. */
    static Map<String, Object> state(Context ctx) {
        // Reports the locally stored table, not activeTable.
        Hub.Settings s = table(ctx);
        List<Object> rows = new ArrayList<>();
        for (Hub.Entry e : s.entries) rows.add(e.toMap());
        return Json.map(
            "enabled", s.enabled,
            "listening", HubService.listening,
            "status", HubService.status != null ? HubService.status : "",
            "dot_available", dotAvailable(ctx),
            "dot_enabled", dotEnabled(ctx),
            "dot_conflict", dotAvailable(ctx) &&
                Hub.withPhoneDot(s, true) == s,
            "screen_off", screenOff(ctx),
            "entries", rows,
            "last_hit", HubService.lastHit != null ? HubService.lastHit : "",
            "synced_ms", prefs(ctx).getLong("synced_ms", 0L),
            "hits", new HashMap<>(HubService.HITS),
            "last_thread", lastThread(ctx) != null ? lastThread(ctx) : "",
            "page_session", HubBridge.pageSessionState()
        );
    }

    /**
     * Read once, when voice is initialized.
     */
    static AssistantMic nativeMicHolder() {
        return HubService.nativeMic;
    }

    static String internalToken() {
        return INTERNAL_TOKEN;
    }

    /**
     * A null intent, a missing extra, or extras that throw while being read all give false.
     * MessageDigest.isEqual compares the UTF-8 bytes of the stored and received tokens.
     */
    static boolean isTrustedInternal(Intent intent) {
        if (intent == null) return false;
        String received;
        try {
            received = intent.getStringExtra(
                EXTRA_INTERNAL_TOKEN);
        } catch (RuntimeException e) {
            return false;
        }
        if (received == null) return false;
        return MessageDigest.isEqual(
            INTERNAL_TOKEN.getBytes(StandardCharsets.UTF_8),
            received.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Immutable result of parkSystemIntent. dot holds what was requested, not whether the dot was
     * enabled.
     */
    static final class ParkedIntent {
        final String intentId;
        final String threadId;
        final String from;
        final boolean dot;

        ParkedIntent(String intentId, String threadId, String from,
                     boolean dot) {
            this.intentId = intentId;
            this.threadId = threadId;
            this.from = from;
            this.dot = dot;
        }
    }

    static ParkedIntent parkSystemIntent(Context ctx, Intent intent) {
        if (intent == null) return null;
        boolean internal = isTrustedInternal(intent);
        // Without the token, FROM_HUB, THREAD and DOT are all ignored. Such an intent parks as
        // "assistant_shortcut" with no thread and no dot.
        boolean fromHub = internal && intent.getBooleanExtra(
            "com.pelvilio.phone.FROM_HUB", false);
        String from = fromHub ? "wake" : "assistant_shortcut";
        String raw = internal ? intent.getStringExtra(
            "com.pelvilio.phone.THREAD") : null;
        // A thread id that fails VALID_THREAD is dropped rather than rejecting the intent.
        String threadId = raw != null && VALID_THREAD.matcher(raw).matches() ?
            raw : null;
        boolean dotRequested =
            fromHub && intent.getBooleanExtra("com.pelvilio.phone.DOT", false);
        String intentId = "i_" + intentIds.incrementAndGet();
        // The session receives both the dot request and whether the dot is enabled right now.
        voice.intent(intentId, from, threadId, dotRequested,
            dotRequested && dotEnabled(ctx));
        // Listeners run synchronously on the caller's thread, after the session is recorded.
        for (Runnable l : SESSION_LISTENERS) l.run();
        return new ParkedIntent(intentId, threadId, from, dotRequested);
    }

}
