package com.pelvilio.phone;

import android.view.accessibility.AccessibilityEvent;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class ScreenService extends android.accessibilityservice.AccessibilityService {
    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}
}
