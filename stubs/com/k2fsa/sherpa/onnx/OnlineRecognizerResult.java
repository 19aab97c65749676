package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the text
// recognized so far.
public class OnlineRecognizerResult {
    public String text = "";
}
