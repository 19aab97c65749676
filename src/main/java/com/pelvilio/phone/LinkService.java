package com.pelvilio.phone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class LinkService extends Service {
    static volatile LinkService instance;
    static void start(Context c) {}
    static boolean isOn() { return false; }
    static boolean handsOnNow() { return false; }
    void handsOff() {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
