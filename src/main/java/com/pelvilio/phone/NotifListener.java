package com.pelvilio.phone;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.pelvilio.phone.core.CodeMask;
import com.pelvilio.phone.core.Json;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Keeps the recent notifications, in memory only and only while the notifications switch is
 * on, for the notifications tool.
 */
public final class NotifListener extends NotificationListenerService {

    /** Notifications kept, at most; the oldest goes first. */
    static final int MAX = 50;
    /** Title and text are cut to this many chars. */
    static final int MAX_CHARS = 500;

    /** Newest last. Guarded by itself. */
    private static final ArrayDeque<Map<String, Object>> RING = new ArrayDeque<>();

    /** Drops every captured notification. */
    static void clearRing() {
        synchronized (RING) { RING.clear(); }
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (!Access.on(this, "notifications")) return;
        // The app's own status notification and ongoing ones (players, calls, downloads) are not
        // news.
        if (getPackageName().equals(sbn.getPackageName()) || sbn.isOngoing()) return;
        Notification n = sbn.getNotification();
        Bundle x = n == null ? null : n.extras;
        if (x == null) return;
        CharSequence text = x.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null) text = x.getCharSequence(Notification.EXTRA_TEXT);
        Map<String, Object> row = Json.map(
                "key", sbn.getKey(),
                "app", sbn.getPackageName(),
                "app_name", appName(sbn.getPackageName()),
                "title", TextOps.clip(str(x.getCharSequence(Notification.EXTRA_TITLE)), MAX_CHARS),
                "text", TextOps.clip(str(text), MAX_CHARS),
                "time", sbn.getPostTime());
        synchronized (RING) {
            // An update of a notification replaces the one it updates.
            for (Iterator<Map<String, Object>> it = RING.iterator(); it.hasNext(); ) {
                if (sbn.getKey().equals(it.next().get("key"))) it.remove();
            }
            RING.addLast(row);
            while (RING.size() > MAX) RING.removeFirst();
        }
    }

    private String appName(String pkg) {
        PackageManager pm = getPackageManager();
        try {
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            return pkg;
        }
    }

    private static String str(CharSequence s) {
        return s == null ? "" : s.toString();
    }

    /** The notifications tool: the ring's recent notifications. */
    static Map<String, Object> read(Context c, Map<String, Object> args) throws Exception {
        // "app" matches a package exactly or any part of the app's name.
        String app = Json.str(args, "app", null);
        String want = app == null || app.trim().isEmpty() ? null : app.trim().toLowerCase(Locale.ROOT);
        boolean codes = Access.on(c, "codes");
        List<Map<String, Object>> snap;
        synchronized (RING) { snap = new ArrayList<>(RING); }
        List<Object> out = new ArrayList<>();
        for (int i = snap.size() - 1; i >= 0; i--) {
            Map<String, Object> r = snap.get(i);
            String pkg = (String) r.get("app"), name = (String) r.get("app_name");
            if (want != null && !pkg.toLowerCase(Locale.ROOT).equals(want)
                    && !name.toLowerCase(Locale.ROOT).contains(want)) continue;
            String title = (String) r.get("title");
            out.add(Json.map("app", pkg, "app_name", name, "title", CodeMask.mask(codes, pkg, title),
                    "text", CodeMask.mask(codes, title, (String) r.get("text")),
                    "time", r.get("time")));
        }
        return Json.map("notifications", out, "count", (long) out.size());
    }
}
