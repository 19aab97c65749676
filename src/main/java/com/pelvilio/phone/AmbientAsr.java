package com.pelvilio.phone;

import android.content.Context;

import com.pelvilio.phone.core.AmbientAsrPlan;
import com.pelvilio.phone.core.ModelDownload;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizerResult;
import com.k2fsa.sherpa.onnx.OnlineStream;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The optional offline Listening-Mode speech-to-text, kept in its own
 * class so the sherpa-onnx references live in methods reached only when
 * the models are installed. It plugs into AmbientTap through the
 * AmbientTap.Transcriber seam. */
final class AmbientAsr implements AmbientTap.Transcriber {

    private final OnlineRecognizer rec;
    /**
     * Single loaded recognizer, read and written only under the class lock.
     */
    private static AmbientAsr inst;

    private AmbientAsr(OnlineRecognizer rec) {
        this.rec = rec;
    }

    // --- plan reading (app assets) -------------------------------

    private static AmbientAsrPlan.Manifest manifestRef;

    static synchronized AmbientAsrPlan.Manifest manifest(Context c)
            throws Exception {
        // Parsed once and cached; if reading or parsing throws, the field stays null and the next
        // call retries.
        if (manifestRef == null) {
            try (InputStream in = c.getAssets().open(
                    "ambient-asr-manifest.json")) {
                manifestRef = AmbientAsrPlan.manifest(
                        new String(VoiceHub.readAll(in),
                                StandardCharsets.UTF_8));
            }
        }
        return manifestRef;
    }

    static File dir(Context c) {
        return new File(c.getFilesDir(), "ambient-asr-v1");
    }

    static boolean ready(Context c) {
        try {
            // Ready means the marker file exists; any failure, including an unreadable manifest,
            // reports not ready.
            return new File(dir(c), manifest(c).marker()).isFile();
        } catch (Exception e) {
            return false;
        }
    }

    // --- load / free ---------------------------------------------

    static synchronized AmbientTap.Transcriber ifReady(Context c) {
        // An already loaded recognizer is returned without re-checking readiness.
        if (inst != null) return inst;
        // Nothing is loaded unless both AmbientTap and the model files are ready.
        if (!AmbientTap.ready(c) || !ready(c)) return null;
        String d = dir(c).getAbsolutePath() + "/";
        OnlineRecognizerConfig cfg = new OnlineRecognizerConfig();
        cfg.featConfig.sampleRate = VoiceHub.RATE;
        cfg.modelConfig.transducer.encoder =
                d + "encoder-epoch-99-avg-1.int8.onnx";
        cfg.modelConfig.transducer.decoder =
                d + "decoder-epoch-99-avg-1.onnx";
        cfg.modelConfig.transducer.joiner =
                d + "joiner-epoch-99-avg-1.int8.onnx";
        cfg.modelConfig.tokens = d + "tokens.txt";
        cfg.modelConfig.modelType = "zipformer";
        cfg.modelConfig.numThreads = 1;
        cfg.enableEndpoint = false; // whole-utterance mode (chunks)
        inst = new AmbientAsr(new OnlineRecognizer(cfg));
        // Published into AmbientTap so the tap uses it; release() clears both together.
        AmbientTap.transcriber = inst;
        return inst;
    }

    static synchronized void release() {
        if (inst != null) {
            // Frees the native recognizer before dropping the reference.
            inst.rec.release();
            inst = null;
            AmbientTap.transcriber = null;
        }
    }

    // --- the seam body (only ever runs while inst != null) -------

    // 0.4 s of 16 kHz silence padded onto the tail of each chunk.
    private static final float[] TAIL = new float[6400];

    @Override
    public String transcribe(float[] pcm16k, int sampleRate) {
        // One-shot decode of the chunk followed by the silent tail pad.
        OnlineStream s = rec.createStream("");
        try {
            s.acceptWaveform(pcm16k, sampleRate);
            s.acceptWaveform(TAIL, sampleRate);
            // Marks the end of input so the remaining frames can be decoded; the loop runs until
            // no frames are left.
            s.inputFinished();
            while (rec.isReady(s)) rec.decode(s);
            OnlineRecognizerResult r = rec.getResult(s);
            String t = (r != null && r.text != null) ? r.text : "";
            // Locale.ROOT keeps lowercasing the same whatever the device locale.
            return t.trim().toLowerCase(Locale.ROOT);
        } finally {
            // Frees the native stream even if decoding throws.
            s.release();
        }
    }

    // --- the opt-in fetch ----------------------------------------

    static void download(Context c, AtomicBoolean cancel,
                         ModelDownload.Progress p) throws Exception {
        AmbientAsrPlan.Manifest m = manifest(c);
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs())
            throw new IllegalStateException("no folder");
        long base = 0;
        for (AmbientAsrPlan.File f : m.files) {
            File out = new File(d, f.path);
            // resume point: an already verified file is kept
            if (out.isFile() && out.length() == f.bytes
                    && f.sha256.equals(ModelDownload.sha256Of(out))) {
                base += f.bytes;
                continue;
            }
            // Progress counts bytes across all files: after a 5000-byte file, 300 bytes into the
            // next reports 5300 of m.total.
            final long b0 = base;
            ModelDownload.fetch(m.url(f), out, f.bytes, f.sha256, cancel,
                    (done, total) -> p.update(b0 + done, m.total));
            base += f.bytes;
            p.update(base, m.total);
        }
        // Written only after every file is present and verified, so an interrupted download leaves
        // ready() false.
        new File(d, m.marker()).createNewFile();
    }
}
