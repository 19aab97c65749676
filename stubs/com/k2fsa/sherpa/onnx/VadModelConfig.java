package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the voice
// activity detector's model and sample rate.
public class VadModelConfig {
    public SileroVadModelConfig sileroVadModelConfig = new SileroVadModelConfig();
    public int sampleRate = 16000;
    public int numThreads = 1;
}
