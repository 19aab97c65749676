package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class OnlineStream {
    public void acceptWaveform(float[] samples, int sampleRate) {}
    public void inputFinished() {}
    public void release() {}
}
