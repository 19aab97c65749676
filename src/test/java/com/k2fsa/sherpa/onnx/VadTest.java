package com.k2fsa.sherpa.onnx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The stand-in VAD's segment rules, with the listener's settings (VoiceHub.vad). */
public class VadTest {
    private static Vad vad(float threshold, float maxSeconds) throws Exception {
        File model = File.createTempFile("silero", ".onnx");
        model.deleteOnExit();
        VadModelConfig c = new VadModelConfig();
        c.sileroVadModelConfig.model = model.getPath();
        c.sileroVadModelConfig.threshold = threshold;
        c.sileroVadModelConfig.minSilenceDuration = 0.25f;
        c.sileroVadModelConfig.minSpeechDuration = 0.1f;
        c.sileroVadModelConfig.maxSpeechDuration = maxSeconds;
        c.sileroVadModelConfig.windowSize = 512;
        return new Vad(c);
    }

    private static float[] tone(double seconds, double amp) {
        float[] f = new float[(int) (seconds * 16000)];
        for (int i = 0; i < f.length; i++) f[i] = (float) (amp * Math.sin(i * 2 * Math.PI * 220 / 16000));
        return f;
    }

    private static float[] quiet(double seconds) { return new float[(int) (seconds * 16000)]; }

    /** Feeds the parts in uneven pieces and takes the finished segments. */
    private static List<SpeechSegment> run(Vad v, float[]... parts) {
        for (float[] p : parts) {
            for (int o = 0; o < p.length; o += 300) {
                float[] piece = new float[Math.min(300, p.length - o)];
                System.arraycopy(p, o, piece, 0, piece.length);
                v.acceptWaveform(piece);
            }
        }
        List<SpeechSegment> out = new ArrayList<>();
        while (!v.empty()) { out.add(v.front()); v.pop(); }
        return out;
    }

    @Test public void segmentsFollowLoudnessAndDurations() throws Exception {
        Vad v = vad(0.5f, 8f);
        assertTrue(run(v, quiet(1), tone(0.3, 0.3)).isEmpty());
        assertTrue(v.isSpeechDetected());
        List<SpeechSegment> s = run(v, tone(0.2, 0.3), quiet(1));
        assertFalse(v.isSpeechDetected());
        assertEquals(1, s.size());
        assertEquals(16000, s.get(0).start, 512);
        assertEquals(8000, s.get(0).samples.length, 1024);

        // A blip shorter than the least speech, or too quiet for the threshold, is no speech.
        assertTrue(run(v, tone(0.05, 0.3), quiet(1), tone(1, 0.005), quiet(1)).isEmpty());
        // A pause shorter than the least silence stays inside the segment; a longer one ends it.
        assertEquals(1, run(v, tone(0.3, 0.3), quiet(0.15), tone(0.3, 0.3), quiet(1)).size());
        assertEquals(2, run(v, tone(0.3, 0.3), quiet(0.4), tone(0.3, 0.3), quiet(1)).size());

        // reset drops what is queued and counts from zero again.
        run(v, tone(0.5, 0.3), quiet(0.5));
        v.reset();
        assertTrue(v.empty());
        assertEquals(0, run(v, tone(0.5, 0.3), quiet(0.5)).get(0).start);

        Vad low = vad(0.2f, 8f);
        assertEquals(1, run(low, tone(1, 0.005), quiet(1)).size());
    }

    @Test public void longSpeechIsCutAtTheMaximum() throws Exception {
        List<SpeechSegment> s = run(vad(0.5f, 1f), tone(2.5, 0.3), quiet(1));
        assertEquals(3, s.size());
        assertEquals(16000, s.get(0).samples.length, 512);
        assertEquals(s.get(0).start + s.get(0).samples.length, s.get(1).start);
        assertEquals(40000, s.get(2).start + s.get(2).samples.length, 512);
    }
}
