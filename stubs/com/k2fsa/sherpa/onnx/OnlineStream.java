package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the audio fed
// to a recognizer or keyword spotter. It counts the samples (at the engine's rate) that wait to
// be decoded; the engine decodes them in chunks of 0.32 s, and the last short chunk once the
// input is finished.
public class OnlineStream {
    int rate = 16000;
    private long pending;
    private boolean finished, released;

    public void acceptWaveform(float[] samples, int sampleRate) {
        if (released) throw new IllegalStateException("stream released");
        if (sampleRate <= 0) throw new IllegalArgumentException("sample rate " + sampleRate);
        // Other rates are resampled to the engine's rate, which changes only the count here.
        if (!finished) pending += (long) samples.length * rate / sampleRate;
    }

    public void inputFinished() { finished = true; }

    public void release() { released = true; }

    boolean ready() {
        long chunk = rate * 32L / 100;
        return !released && (pending >= chunk || (finished && pending > 0));
    }

    void decodeChunk() {
        if (ready()) pending -= Math.min(pending, rate * 32L / 100);
    }
}
