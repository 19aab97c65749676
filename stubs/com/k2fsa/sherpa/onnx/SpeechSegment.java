package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: one stretch
// of speech the Vad found, from sample `start` (counted since the Vad began or was reset).
public class SpeechSegment {
    public int start;
    public float[] samples;
}
