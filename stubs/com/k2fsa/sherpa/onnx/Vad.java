package com.k2fsa.sherpa.onnx;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the voice
// activity detector. Instead of the Silero model it judges each window of windowSize samples by
// its loudness: the window's level, -60 to -20 dBFS mapped onto 0 to 1, is its speech
// probability, and a window at or above the threshold is speech. Speech starts once
// minSpeechDuration of speech windows come in a row, and ends after minSilenceDuration of
// windows below it; the segment, from its first speech window to its last, is queued. A segment
// that reaches maxSpeechDuration is queued at once and the speech goes on in a new segment.
public class Vad {
    private final int window, minSpeech, minSilence, maxSpeech;
    private final float threshold;
    private final float[] win;
    private int filled;
    /** Samples judged since the start or the last reset. */
    private int pos;
    /** Inside a segment. */
    private boolean speech;
    /** The segment (or the run of speech windows before it starts): its samples, its start, its
     *  length up to the end of its last speech window, and the quiet samples since then. */
    private float[] seg = new float[0];
    private int segLen, segStart, spoken, quiet;
    private final ArrayDeque<SpeechSegment> segments = new ArrayDeque<>();

    public Vad(VadModelConfig config) {
        SileroVadModelConfig c = config.sileroVadModelConfig;
        if (!new File(c.model).isFile()) throw new IllegalArgumentException("model file not found: " + c.model);
        window = c.windowSize;
        threshold = c.threshold;
        minSpeech = Math.round(c.minSpeechDuration * config.sampleRate);
        minSilence = Math.round(c.minSilenceDuration * config.sampleRate);
        maxSpeech = Math.round(c.maxSpeechDuration * config.sampleRate);
        win = new float[window];
    }

    public void acceptWaveform(float[] samples) {
        for (float x : samples) {
            win[filled++] = x;
            if (filled == window) {
                judge();
                filled = 0;
                pos += window;
            }
        }
    }

    private void judge() {
        double sum = 0;
        for (float x : win) sum += x * x;
        double db = 20 * Math.log10(Math.sqrt(sum / window) + 1e-10);
        boolean loud = Math.min(1, Math.max(0, (db + 60) / 40)) >= threshold;
        if (!speech && !loud) { segLen = 0; return; }
        if (segLen == 0) { segStart = pos; spoken = 0; quiet = 0; }
        if (seg.length < segLen + window) seg = Arrays.copyOf(seg, Math.max(2 * seg.length, segLen + window));
        System.arraycopy(win, 0, seg, segLen, window);
        segLen += window;
        if (loud) { spoken = segLen; quiet = 0; } else quiet += window;
        if (!speech) {
            if (segLen >= minSpeech) speech = true;
        } else if (quiet >= minSilence) {
            emit(spoken);
            speech = false;
        } else if (segLen >= maxSpeech) {
            emit(segLen);
        }
    }

    private void emit(int len) {
        if (len > 0) {
            SpeechSegment s = new SpeechSegment();
            s.start = segStart;
            s.samples = Arrays.copyOf(seg, len);
            segments.add(s);
        }
        segLen = 0;
    }

    public boolean empty() { return segments.isEmpty(); }

    public SpeechSegment front() { return segments.peek(); }

    public void pop() { segments.poll(); }

    public boolean isSpeechDetected() { return speech; }

    public void reset() {
        segments.clear();
        filled = 0; pos = 0; segLen = 0;
        speech = false;
    }

    public void release() {}
}
