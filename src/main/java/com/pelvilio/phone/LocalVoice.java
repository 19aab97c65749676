package com.pelvilio.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelDownload;
import com.pelvilio.phone.core.VoiceRule;
import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The on-phone Kokoro voice (sherpa-onnx text-to-speech): its opt-in download, the owner's voice
 * choices, and speaking with it. Every failure reaches the caller as done(false, why), so the
 * caller can fall back to Android's own voice.
 */
final class LocalVoice {

    private LocalVoice() {}

    interface Done { void done(boolean ok, String note); }

    /** One file of the voice, checked by its size and SHA-256. */
    static final class VoiceFile {
        final String path;
        final long bytes;
        final String sha256;

        VoiceFile(String path, long bytes, String sha256) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** The voice's files, where they come from (base + "/" + path) and the model's speakers in
     *  the order of its voices file. total is the sum of the files' sizes. */
    static final class Manifest {
        final List<VoiceFile> files = new ArrayList<>();
        final List<String> voices = new ArrayList<>();
        final String base;
        long total;

        Manifest(String base) { this.base = base; }

        String url(VoiceFile f) { return base + "/" + f.path; }

        static Manifest parse(String json) {
            Map<String, Object> m = Json.parseObject(json);
            Manifest out = new Manifest(Json.str(m, "base", ""));
            for (Object o : (List<?>) m.get("files")) {
                Map<?, ?> f = (Map<?, ?>) o;
                VoiceFile v = new VoiceFile(Json.str(f, "path", ""), Json.num(f, "bytes", 0),
                        Json.str(f, "sha256", ""));
                out.files.add(v);
                out.total += v.bytes;
            }
            for (Object o : (List<?>) m.get("voices")) out.voices.add((String) o);
            return out;
        }
    }

    /** Voice id for the next speak() only: the bridge's voice.preview sets it. */
    static volatile String previewVoice;

    static final String MODEL = "model.int8.onnx", VOICES = "voices.bin",
            TOKENS = "tokens.txt", DATA = "espeak-ng-data";
    /** Written once every file is on the phone and verified. */
    static final String MARKER = ".verified";

    /** Parsed once from the asset; a failed read leaves it null so the next call retries. */
    static Manifest manifestRef;

    static synchronized Manifest manifest(Context c) throws Exception {
        if (manifestRef == null) {
            try (InputStream in = c.getAssets().open("kokoro-voice-manifest.json")) {
                manifestRef = Manifest.parse(new String(VoiceHub.readAll(in), StandardCharsets.UTF_8));
            }
        }
        return manifestRef;
    }

    static File dir(Context c) {
        return new File(c.getFilesDir(), "kokoro-voice-v1");
    }

    static boolean ready(Context c) {
        return new File(dir(c), MARKER).isFile();
    }

    /** Fetches the files one by one, keeping those already verified; progress counts bytes
     *  across all files. The marker comes last, so an interrupted download leaves ready() false. */
    static void download(Context c, AtomicBoolean cancel, ModelDownload.Progress p) throws Exception {
        Manifest m = manifest(c);
        File d = dir(c);
        if (!d.isDirectory() && !d.mkdirs()) throw new IllegalStateException("no folder");
        long base = 0;
        for (VoiceFile f : m.files) {
            File out = new File(d, f.path);
            if (!(out.isFile() && out.length() == f.bytes
                    && f.sha256.equals(ModelDownload.sha256Of(out)))) {
                final long b0 = base;
                ModelDownload.fetch(m.url(f), out, f.bytes, f.sha256, cancel,
                        (done, total) -> p.update(b0 + done, m.total));
            }
            base += f.bytes;
            p.update(base, m.total);
        }
        new File(d, MARKER).createNewFile();
    }

    // --- the owner's voice choices -------------------------------

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("local_voice", Context.MODE_PRIVATE);
    }

    /** Keeps the page's voice settings (read back through VoiceRule.normalize) and the family of
     *  each thread's assistant. A family entry is a family or assistant name, or a map with
     *  "assistant" and "model". */
    static void saveSettings(Context c, Object settings, Object families) {
        Map<String, Object> fam = Json.map();
        if (families instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) families).entrySet()) {
                Object v = e.getValue();
                if (v instanceof String) fam.put(String.valueOf(e.getKey()), VoiceRule.family((String) v, null));
                else if (v instanceof Map) fam.put(String.valueOf(e.getKey()), VoiceRule.family(
                        Json.str((Map<?, ?>) v, "assistant", ""), Json.str((Map<?, ?>) v, "model", "")));
            }
        }
        prefs(c).edit().putString("settings", Json.write(settings))
                .putString("families", Json.write(fam)).apply();
    }

    /** The voice for a thread (null: the default voice). Only Kokoro speaks on the phone, so no
     *  paid provider counts as keyed and VoiceRule falls back to a Kokoro voice for it. */
    static VoiceRule.Profile voiceFor(Context c, String threadId) {
        SharedPreferences p = prefs(c);
        VoiceRule.Settings s;
        try {
            s = VoiceRule.normalize(Json.parse(p.getString("settings", "null")));
        } catch (RuntimeException e) {
            s = VoiceRule.normalize(null);
        }
        String family = null;
        if (threadId != null) {
            try {
                family = Json.str(Json.parseObject(p.getString("families", "{}")), threadId, null);
            } catch (RuntimeException ignored) {}
        }
        return VoiceRule.resolve(s, threadId, family, provider -> false).profile;
    }

    // --- speaking ------------------------------------------------

    /** One sentence list plays at a time, in order; stop() ends the current one and drops the
     *  queued ones. */
    private static final ExecutorService PLAYER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "local-voice");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong generation = new AtomicLong();
    private static volatile AudioTrack track;
    private static OfflineTts engine;

    /** Speaks the sentences in the thread's voice (or previewVoice) on a worker thread. done
     *  gets (true, null) once they have played or were stopped, and (false, why) on a failure. */
    static void speak(Context c, String threadId, List<String> sentences, Done done) {
        Context app = c.getApplicationContext();
        VoiceRule.Profile voice = voiceFor(app, threadId);
        String preview = previewVoice;
        previewVoice = null;
        if (preview != null) {
            VoiceRule.Profile p = VoiceRule.profile(Json.map("provider", "kokoro", "voice", preview,
                    "speed", voice.speed));
            if (p != null) voice = p;
        }
        VoiceRule.Profile chosen = voice;
        List<String> lines = new ArrayList<>(sentences);
        long gen = generation.get();
        PLAYER.execute(() -> {
            String why = null;
            try {
                play(app, chosen, lines, gen);
            } catch (Throwable t) {
                why = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                Diag.w("local voice failed", t.getClass().getSimpleName());
            }
            done.done(why == null, why);
        });
    }

    static void stop() {
        generation.incrementAndGet();
        AudioTrack t = track;
        if (t != null) {
            try { t.pause(); t.flush(); } catch (RuntimeException ignored) {}
        }
    }

    private static synchronized OfflineTts engine(Context c) {
        if (engine == null) {
            String d = dir(c).getPath() + "/";
            OfflineTtsConfig cfg = new OfflineTtsConfig();
            cfg.model.kokoro.model = d + MODEL;
            cfg.model.kokoro.voices = d + VOICES;
            cfg.model.kokoro.tokens = d + TOKENS;
            cfg.model.kokoro.dataDir = d + DATA;
            cfg.model.numThreads = 2;
            try {
                engine = new OfflineTts(cfg);
            } catch (RuntimeException e) {
                throw new IllegalStateException("The on-phone voice could not load: " + e.getMessage());
            }
        }
        return engine;
    }

    /** The speaker number of a Kokoro voice. The engine speaks one speaker, so a blend speaks
     *  as its first voice; an unknown voice speaks as the default. */
    private static int speaker(Manifest m, String voice) {
        int i = m.voices.indexOf(voice.split("\\+")[0]);
        if (i < 0) i = m.voices.indexOf(VoiceRule.DEFAULT_KOKORO);
        return Math.max(i, 0);
    }

    private static void play(Context c, VoiceRule.Profile voice, List<String> lines, long gen)
            throws Exception {
        if (!ready(c)) throw new IllegalStateException("The on-phone voice is not downloaded.");
        OfflineTts tts = engine(c);
        int sid = speaker(manifest(c), voice.voice);
        AudioTrack out = null;
        long frames = 0;
        int rate = 0;
        try {
            for (String line : lines) {
                if (gen != generation.get()) return;
                GeneratedAudio a = tts.generate(line, sid, (float) voice.speed);
                if (a.samples.length == 0) continue;
                if (out == null) {
                    rate = a.sampleRate;
                    out = track(rate);
                    track = out;
                    out.play();
                }
                write(out, a.samples, gen);
                frames += a.samples.length;
            }
            // Wait for the last sentence to be heard, at most its length and a second more.
            long end = System.currentTimeMillis() + (rate == 0 ? 0 : frames * 1000 / rate) + 1000;
            while (out != null && gen == generation.get() && out.getPlaybackHeadPosition() < frames
                    && System.currentTimeMillis() < end) Thread.sleep(20);
        } finally {
            if (out != null) {
                track = null;
                try { out.stop(); } catch (RuntimeException ignored) {}
                out.release();
            }
        }
    }

    private static AudioTrack track(int rate) {
        int min = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        return new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(Math.max(min, rate / 5 * 2))   // at least 0.2 s
                .build();
    }

    /** Writes the samples as 16-bit PCM in 0.1 s pieces, so a stop takes effect between them. */
    private static void write(AudioTrack out, float[] samples, long gen) {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int v = Math.round(Math.max(-1f, Math.min(1f, samples[i])) * 32767);
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        int piece = out.getSampleRate() / 10 * 2;
        for (int off = 0; off < pcm.length && gen == generation.get(); ) {
            int n = out.write(pcm, off, Math.min(piece, pcm.length - off));
            if (n <= 0) {
                if (gen != generation.get()) return;
                throw new IllegalStateException("The audio output failed (" + n + ").");
            }
            off += n;
        }
    }
}
