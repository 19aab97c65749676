package com.k2fsa.sherpa.onnx;

// SKELETON stand-in for the sherpa-onnx speech engine; issue 4 fills it.
public class OnlineTransducerModelConfig {
    public String encoder = "";
    public String decoder = "";
    public String joiner = "";
}
