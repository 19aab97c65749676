package com.pelvilio.phone;

import android.content.Context;
import android.content.SharedPreferences;
import com.k2fsa.sherpa.onnx.SpeechSegment;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
final class AmbientTap {
    private AmbientTap() {}
    interface Transcriber { String transcribe(float[] pcm16k, int n); }
    static volatile Transcriber transcriber;
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("ambient", Context.MODE_PRIVATE); }
    static boolean ready(Context c) { return false; }
    static boolean listenScreenOff(Context c) { return false; }
    static void offer(Context c, SpeechSegment seg) {}
    static boolean silentNames(Context c) { return false; }
    static boolean wakeHit(Context c, String keyword, long atMs) { return false; }
}
