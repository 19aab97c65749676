package com.pelvilio.phone;

import android.content.Context;
import com.pelvilio.phone.core.ModelDownload;
import com.pelvilio.phone.core.VoiceRule;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
final class LocalVoice {
    private LocalVoice() {}
    interface Done { void done(boolean ok, String note); }
    static final class Manifest { long total; }
    static volatile String previewVoice;
    static Manifest manifest(Context c) throws Exception { throw new UnsupportedOperationException(); }
    static void download(Context c, AtomicBoolean cancel, ModelDownload.Progress p) throws Exception { throw new UnsupportedOperationException(); }
    static boolean ready(Context c) { return false; }
    static void speak(Context c, String threadId, List<String> sentences, Done done) { done.done(false, "not ready"); }
    static void stop() {}
    static void saveSettings(Context c, Object settings, Object families) {}
    static VoiceRule.Profile voiceFor(Context c, String threadId) { throw new UnsupportedOperationException(); }
}
