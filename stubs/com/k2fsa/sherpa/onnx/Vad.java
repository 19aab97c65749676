package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class Vad {
    public Vad(VadModelConfig config) {}
    public void acceptWaveform(float[] samples) {}
    public boolean empty() { return true; }
    public SpeechSegment front() { return null; }
    public void pop() {}
    public boolean isSpeechDetected() { return false; }
    public void reset() {}
    public void release() {}
}
