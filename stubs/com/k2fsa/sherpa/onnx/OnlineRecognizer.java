package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class OnlineRecognizer {
    public OnlineRecognizer(OnlineRecognizerConfig config) {}
    public OnlineStream createStream(String hotwords) { return new OnlineStream(); }
    public boolean isReady(OnlineStream s) { return false; }
    public void decode(OnlineStream s) {}
    public OnlineRecognizerResult getResult(OnlineStream s) { return new OnlineRecognizerResult(); }
    public void release() {}
}
