package com.pelvilio.phone;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelvilio.phone.core.Abilities;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The abilities gate: an ability is ON only if it is both GRANTED here
 * and WANTED in prefs. */
final class Access {
    private Access() {}

    /** Granted right now? (Wanted is checked separately by on().)
     *  Mic-based ids share one case — "granted" means "recordable",
     *  not "enabled". Unknown ids report not granted. */
    static boolean granted(Context c, String ability) {
        // A null id throws NullPointerException here, because a Java switch on a String
        // dereferences it; unknown non-null ids fall to default.
        switch (ability) {
            case "clipboard":
            case "ambient":
            case "shared":
            case "codes":
                return AmbientTap.ready(c)
                        && has(c, Manifest.permission.RECORD_AUDIO);
            // Reports granted unconditionally, so on() for "record" depends only on the wanted
            // pref.
            case "record": return true;
            case "screen": return accessibilityOn(c);
            case "notifications": return notificationAccess(c);
            case "messages":
                return has(c, Manifest.permission.READ_SMS);
            case "files":
                // From Android 11, broad file access is the all-files special access, not
                // READ_EXTERNAL_STORAGE, so it is checked through isExternalStorageManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    return Environment.isExternalStorageManager();
                return has(c, Manifest.permission.READ_EXTERNAL_STORAGE);
            default: return false;
        }
    }

    /** Granted AND wanted. */
    static boolean on(Context c, String ability) {
        // Evaluated left to right, so granted() is never queried for an id that is not wanted.
        return Store.wanted(c, ability) && granted(c, ability);
    }

    /** Every known ability id mapped to its on() state. */
    static Map<String, Object> abilities(Context c) {
        // LinkedHashMap keeps the entries in Abilities.ALL order.
        Map<String, Object> m = new LinkedHashMap<>();
        for (String id : Abilities.ALL) m.put(id, on(c, id));
        return m;
    }

    static boolean has(Context c, String perm) {
        return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean canSendSms(Context c) {
        return has(c, Manifest.permission.SEND_SMS);
    }

    static boolean notificationAccess(Context c) {
        ComponentName cn = new ComponentName(c, NotifListener.class);
        // isNotificationListenerAccessGranted exists only from API 27; older versions parse the
        // secure setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // A missing NotificationManager counts as not granted.
            return nm != null && nm.isNotificationListenerAccessGranted(cn);
        }
        return contains(Settings.Secure.getString(c.getContentResolver(),
                "enabled_notification_listeners"), cn);
    }

    static boolean accessibilityOn(Context c) {
        return contains(Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES),
                new ComponentName(c, ScreenService.class));
    }

    /** Parse colon-separated flattened ComponentNames and compare AS
     *  COMPONENT NAMES — substring/endsWith matching could grant on a
     *  different package's lookalike service. */
    private static boolean contains(String list, ComponentName mine) {
        if (TextUtils.isEmpty(list)) return false;
        // For example, "a.pkg/.Svc:b.pkg/b.pkg.Other" yields two entries; an empty or null list
        // returned false above.
        for (String part : list.split(":")) {
            ComponentName cn = ComponentName.unflattenFromString(part.trim());
            // unflattenFromString gives null for a malformed entry, and equals(null) is false, so
            // such entries are skipped.
            if (mine.equals(cn)) return true;
        }
        return false;
    }

    /** The system settings page where the given ability can be enabled,
     *  falling back to the app's info page. */
    static Intent settingsPage(Context c, String ability) {
        switch (ability) {
            case "screen": return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            case "files":
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return appInfo(c);
                // Prefer the per-app page; if no activity resolves it, fall back to the general
                // all-files list.
                Intent per = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + c.getPackageName()));
                return per.resolveActivity(c.getPackageManager()) != null ? per
                        : new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            case "notifications":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent detail = new Intent(
                            "android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS");
                    detail.putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                            new ComponentName(c, NotifListener.class).flattenToString());
                    // The detail page is used only when some activity handles it; otherwise the
                    // general listener list is opened.
                    if (detail.resolveActivity(c.getPackageManager()) != null) return detail;
                }
                return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            default: return appInfo(c);
        }
    }

    static Intent appInfo(Context c) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + c.getPackageName()));
    }
}
