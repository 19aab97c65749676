package com.k2fsa.sherpa.onnx;

import java.io.File;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: a streaming
// model, its tokens file and its threads.
public class OnlineModelConfig {
    public OnlineTransducerModelConfig transducer = new OnlineTransducerModelConfig();
    public String tokens = "";
    public String modelType = "";
    public int numThreads = 1;

    /** Like the native loader, refuses a model whose files are not there. */
    void check() {
        for (String p : new String[] {transducer.encoder, transducer.decoder, transducer.joiner, tokens}) {
            if (!new File(p).isFile()) throw new IllegalArgumentException("model file not found: " + p);
        }
    }
}
