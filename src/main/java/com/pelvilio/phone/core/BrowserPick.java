package com.pelvilio.phone.core;

import java.util.List;

/**
 * Which browser an outbound link opens in. PURE: the caller hands it
 * the browsers installed and the system's default; this says who
 * should open the link. Chrome first, the default second, the first
 * installed browser if neither is present.
 */
public final class BrowserPick {

    /**
     * No instances; the class offers static methods only.
     */
    private BrowserPick() {}

    /** Chrome and its channels, in preference order. */
    public static final String[] CHROME = {
        "com.android.chrome", "com.chrome.beta",
        "com.chrome.dev", "com.chrome.canary"
    };

    /** @param installed browser packages installed
     *  @param preferredDefault the system's default browser, or null */
    public static String pick(List<String> installed, String preferredDefault) {
        // With no browsers installed there is no answer, even if a default is named.
        if (installed == null || installed.isEmpty()) return null;
        // Any Chrome channel beats the system default, checked in CHROME order.
        for (String c : CHROME) {
            if (installed.contains(c)) return c;
        }
        if (preferredDefault != null && installed.contains(preferredDefault)) {
            return preferredDefault;
        }
        // The caller's list order decides the fallback.
        return installed.get(0);
    }

    public static boolean isChrome(String pkg) {
        if (pkg == null) return false;
        // Only an exact package match counts; there is no prefix matching.
        for (String c : CHROME) if (c.equals(pkg)) return true;
        return false;
    }
}
