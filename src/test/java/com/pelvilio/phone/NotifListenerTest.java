package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import com.pelvilio.phone.core.Json;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notifications tool reads what the listener kept while the switch was on. */
@RunWith(RobolectricTestRunner.class)
public class NotifListenerTest {
    private final Context c = RuntimeEnvironment.getApplication();

    private StatusBarNotification sbn(String pkg, int id, String title, String text, long at) {
        Notification n = new Notification.Builder(c, "x").setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, id, null, 10001, 0, n, Process.myUserHandle(), null, at);
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> read(String app) throws Exception {
        return (List<Map<String, Object>>) NotifListener.read(c, Json.map("app", app)).get("notifications");
    }

    @Test public void keepsRecentNotificationsWhileTheSwitchIsOn() throws Exception {
        NotifListener.clearRing();
        NotifListener l = Robolectric.buildService(NotifListener.class).create().get();
        l.onNotificationPosted(sbn("com.chat", 1, "Anna", "Lunch?", 1000));
        assertEquals(0, read(null).size());

        Store.setWanted(c, "notifications", true);
        shadowOf(c.getSystemService(NotificationManager.class))
                .setNotificationListenerAccessGranted(new ComponentName(c, NotifListener.class), true);
        l.onNotificationPosted(sbn("com.chat", 1, "Anna", "Lunch?", 1000));
        l.onNotificationPosted(sbn("com.chat", 1, "Anna", "Lunch at 1?", 2000));
        l.onNotificationPosted(sbn("com.bank", 2, "Bank", "Your code is 123456", 3000));
        l.onNotificationPosted(sbn(c.getPackageName(), 3, "Phone link on", "", 4000));

        // Newest first; an update replaces what it updates; the app's own notice is left out;
        // the code is hidden while the codes switch is off.
        List<Map<String, Object>> all = read(null);
        assertEquals(2, all.size());
        assertEquals("[hidden: looks like a security code]", all.get(0).get("text"));
        assertEquals("Lunch at 1?", all.get(1).get("text"));
        assertEquals("Anna", read("com.chat").get(0).get("title"));
        assertEquals(1, read("com.chat").size());

        for (int i = 0; i < 60; i++) l.onNotificationPosted(sbn("com.news", 10 + i, "News", "Item " + i, 5000 + i));
        assertEquals(NotifListener.MAX, read(null).size());
        assertEquals("Item 59", read("com.news").get(0).get("text"));

        // Turning the switch off drops what was kept.
        Store.setWanted(c, "notifications", false);
        assertEquals(0, read(null).size());
    }
}
