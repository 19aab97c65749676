/*
 * Public mutable settings holder; strings start non-null, htpPerfMode starts false.
 */
package com.k2fsa.sherpa.onnx;

public class QnnConfig {
  public String backendLib = "";
  public String contextBinary = "";
  public String systemLib = "";
  public boolean htpPerfMode = false;
}
