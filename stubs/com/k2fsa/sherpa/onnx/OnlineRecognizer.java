package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: a streaming
// speech recognizer. It loads nothing and hears no words: its streams take audio and decode it
// chunk by chunk, and the text stays empty.
public class OnlineRecognizer {
    private final int rate;

    public OnlineRecognizer(OnlineRecognizerConfig config) {
        config.modelConfig.check();
        rate = config.featConfig.sampleRate;
    }

    public OnlineStream createStream(String hotwords) {
        OnlineStream s = new OnlineStream();
        s.rate = rate;
        return s;
    }

    public boolean isReady(OnlineStream s) { return s.ready(); }

    public void decode(OnlineStream s) { s.decodeChunk(); }

    public OnlineRecognizerResult getResult(OnlineStream s) { return new OnlineRecognizerResult(); }

    public void release() {}
}
