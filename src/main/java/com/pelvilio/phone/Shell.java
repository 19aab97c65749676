package com.pelvilio.phone;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.pelvilio.phone.core.BrowserPick;
import com.pelvilio.phone.core.WebPolicy;

import java.util.ArrayList;
import java.util.List;

/** Helpers for the WebView shell: the Console's address and the browser links open in. */
final class Shell {
    private Shell() {}

    /** The Console's home page: on the origin the policy keeps in the app and the bridge serves. */
    static String home(Context c) { return WebPolicy.CONSOLE_ORIGIN + "/"; }

    /** A web link any browser can open. */
    private static Intent webLink() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /** The package of the system's default browser, or null when there is none or it asks. */
    static String defaultBrowser(Context c) {
        ResolveInfo r = c.getPackageManager().resolveActivity(webLink(), PackageManager.MATCH_DEFAULT_ONLY);
        if (r == null || r.activityInfo == null) return null;
        String pkg = r.activityInfo.packageName;
        // With no default set the system's chooser resolves, which is no browser.
        return pkg == null || "android".equals(pkg) ? null : pkg;
    }

    /** The browser to sign in with: BrowserPick over the installed browsers and the default. */
    static String browser(Context c) {
        List<String> installed = new ArrayList<>();
        for (ResolveInfo r : c.getPackageManager().queryIntentActivities(webLink(), PackageManager.MATCH_ALL)) {
            String pkg = r.activityInfo == null ? null : r.activityInfo.packageName;
            // This app is never its own browser.
            if (pkg != null && !pkg.equals(c.getPackageName()) && !installed.contains(pkg)) installed.add(pkg);
        }
        return BrowserPick.pick(installed, defaultBrowser(c));
    }

    /**
     * A VIEW intent for the url in that browser (any browser when null). It opens as a browser tab:
     * the tab extra names the session, and a null session still asks for a tab.
     */
    static Intent viewIntent(String url, String browser, IBinder session, boolean newTask) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        if (browser != null) i.setPackage(browser);
        Bundle tab = new Bundle();
        tab.putBinder("android.support.customtabs.extra.SESSION", session);
        i.putExtras(tab);
        if (newTask) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }
}
