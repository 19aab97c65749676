package com.pelvilio.phone;

import android.app.Activity;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
final class SwitchFlow {
    interface Done { void done(boolean ok, String message); }
    SwitchFlow(Activity activity, Runnable onChange) {}
    void newPage() {}
    void pair(String code, Done done) { done.done(false, "not yet"); }
    void unlink(Done done) { done.done(false, "not yet"); }
    void set(String ability, boolean on, Done done) { done.done(false, "not yet"); }
    void fullControl(boolean on, Done done) { done.done(false, "not yet"); }
    void openScreen(String name) {}
    void cancelled() {}
    void ask(String title, String body, String okLabel, Runnable onOk, Done onDecline) { onDecline.done(false, "cancelled"); }
    boolean batteryFree() { return false; }
    boolean defaultAssistant() { return false; }
    boolean onPermissionsResult(int req, String[] perms, int[] results) { return false; }
}
