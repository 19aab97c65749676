package com.pelvilio.phone;

import android.app.Activity;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ModelsActivity extends Activity {
    static String get(String url) throws Exception { throw new UnsupportedOperationException(); }
}
