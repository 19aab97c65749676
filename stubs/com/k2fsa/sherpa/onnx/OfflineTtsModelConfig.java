package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: which
// text-to-speech model to load (Kokoro or Kitten), on how many threads, with the Qualcomm
// accelerator's settings.
public class OfflineTtsModelConfig {
    public OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig();
    public OfflineTtsKittenModelConfig kitten = new OfflineTtsKittenModelConfig();
    public QnnConfig qnnConfig = new QnnConfig();
    public int numThreads = 1;
}
