package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the voice
// activity detector's model and rules. Durations are in seconds, the window in samples.
public class SileroVadModelConfig {
    public String model = "";
    public float threshold = 0.5f;
    public float minSilenceDuration = 0.25f;
    public float minSpeechDuration = 0.25f;
    public float maxSpeechDuration = 5f;
    public int windowSize = 512;
}
