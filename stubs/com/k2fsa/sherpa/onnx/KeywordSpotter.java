package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class KeywordSpotter {
    public KeywordSpotter(KeywordSpotterConfig config) {}
    public OnlineStream createStream(String keywords) { return new OnlineStream(); }
    public boolean isReady(OnlineStream s) { return false; }
    public void decode(OnlineStream s) {}
    public KeywordSpotterResult getResult(OnlineStream s) { return new KeywordSpotterResult(); }
    public void reset(OnlineStream s) {}
    public void release() {}
}
