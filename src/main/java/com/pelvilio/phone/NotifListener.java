package com.pelvilio.phone;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class NotifListener extends android.service.notification.NotificationListenerService {
    static void clearRing() {}
}
