package com.pelvilio.phone;

import android.app.Activity;
import android.content.Context;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ListeningActivity extends Activity {
    static void resumeListener(Context c) {}
}
