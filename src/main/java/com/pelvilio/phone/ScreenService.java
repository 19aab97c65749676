package com.pelvilio.phone;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import com.pelvilio.phone.core.OpError;
import java.util.Map;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ScreenService extends android.accessibilityservice.AccessibilityService {
    /** Runs the screen tools: screen, act and run. */
    static Map<String, Object> run(Context c, String tool, Map<String, Object> args, long deadline) throws Exception {
        throw new OpError("unavailable", "not yet");
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
