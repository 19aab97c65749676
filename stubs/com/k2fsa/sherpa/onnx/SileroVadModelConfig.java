package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class SileroVadModelConfig {
    public String model = "";
    public float threshold = 0.5f;
    public float minSilenceDuration = 0.25f;
    public float minSpeechDuration = 0.25f;
    public float maxSpeechDuration = 5f;
    public int windowSize = 512;
}
