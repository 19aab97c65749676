package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: speech made by
// OfflineTts, as samples in -1..1 at sampleRate.
public class GeneratedAudio {
    public final float[] samples;
    public final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }
}
