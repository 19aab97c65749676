/*
 * Plain holder of public mutable settings with non-null string defaults; lengthScale starts at
 * 1.0.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKittenModelConfig {
  public String model = "";
  public String voices = "";
  public String tokens = "";
  public String dataDir = "";
  public float lengthScale = 1.0f;
  public String lexicon = "";
}
