package com.k2fsa.sherpa.onnx;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: the keyword
// just spotted, "" when none.
public class KeywordSpotterResult {
    public String keyword = "";
}
