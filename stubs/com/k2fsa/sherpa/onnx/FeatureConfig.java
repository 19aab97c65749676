package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class FeatureConfig {
    public int sampleRate = 16000;
    public int featureDim = 80;
}
