package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class OnlineRecognizerConfig {
    public FeatureConfig featConfig = new FeatureConfig();
    public OnlineModelConfig modelConfig = new OnlineModelConfig();
    public boolean enableEndpoint = true;
}
