package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the audio
// features a model reads.
public class FeatureConfig {
    public int sampleRate = 16000;
}
