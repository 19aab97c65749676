package com.pelvilio.phone;

import android.app.Activity;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class SettingsActivity extends Activity {
}
