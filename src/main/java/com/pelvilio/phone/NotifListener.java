package com.pelvilio.phone;

import android.content.Context;
import com.pelvilio.phone.core.OpError;
import java.util.Map;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class NotifListener extends android.service.notification.NotificationListenerService {
    static void clearRing() {}
    /** The notifications tool: the ring's recent notifications. */
    static Map<String, Object> read(Context c, Map<String, Object> args) throws Exception {
        throw new OpError("unavailable", "not yet");
    }
}
