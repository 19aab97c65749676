package com.k2fsa.sherpa.onnx;

import java.io.File;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: a keyword
// spotter over the phrases in its keywords file. It loads nothing and hears no words: its
// streams take audio and decode it chunk by chunk, and no keyword is ever spotted.
public class KeywordSpotter {
    private final int rate;

    public KeywordSpotter(KeywordSpotterConfig config) {
        config.modelConfig.check();
        if (!new File(config.keywordsFile).isFile())
            throw new IllegalArgumentException("keywords file not found: " + config.keywordsFile);
        rate = config.featConfig.sampleRate;
    }

    public OnlineStream createStream(String keywords) {
        OnlineStream s = new OnlineStream();
        s.rate = rate;
        return s;
    }

    public boolean isReady(OnlineStream s) { return s.ready(); }

    public void decode(OnlineStream s) { s.decodeChunk(); }

    public KeywordSpotterResult getResult(OnlineStream s) { return new KeywordSpotterResult(); }

    /** After a hit the native spotter clears its search; with no hits there is nothing to clear. */
    public void reset(OnlineStream s) {}

    public void release() {}
}
