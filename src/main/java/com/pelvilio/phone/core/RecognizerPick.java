package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which installed recognition service to use, preferring Google's
 * recognizers, then Samsung's, then anything else. Pure JVM with an
 * injectable service list so the ranking policy is testable without a device.
 */
public final class RecognizerPick {

    /** Google recognizer packages in preference order. */
    static final String[] GOOGLE = {
        "com.google.android.googlequicksearchbox",
        "com.google.android.as",
        "com.google.android.tts",
    };

    private RecognizerPick() {}

    /** Lower is preferred: 0..2 = Google (by {@link #GOOGLE} order), 10 = Samsung, 20 = any other package. */
    static int rank(String pkg) {
        for (int i = 0; i < GOOGLE.length; i++) {
            // GOOGLE order gives ranks 0, 1 and 2, all below the Samsung rank.
            if (GOOGLE[i].equals(pkg)) return i;          // 0..2
        }
        // Both "com.samsung." and "com.sec." prefixes count as Samsung.
        if (pkg.startsWith("com.samsung.") || pkg.startsWith("com.sec.")) return 10;
        return 20;
    }

    /**
     * Returns the flattened {@code "<pkg>/<cls>"} of the best-ranked recognizer
     * not belonging to the excluded package, or {@code null} to use the
     * system default when nothing qualifies. Ties keep the earlier entry.
     *
     * @param flattened         {@code ComponentName.flattenToString()}s of every
     *                          installed recognition service (maybe null or empty)
     * @param excludedPkg       package to exclude from the pick
     */
    public static String pick(List<String> flattened, String excludedPkg) {
        String best = null;
        int bestRank = Integer.MAX_VALUE;
        for (String c : (flattened == null ? new ArrayList<String>() : flattened)) {
            // Entries without '/' are skipped, since the package cannot be split off.
            if (c == null || !c.contains("/")) continue;
            String pkg = c.substring(0, c.indexOf('/'));
            // A null excludedPkg matches nothing, so nothing is excluded.
            if (pkg.equals(excludedPkg)) continue;
            int r = rank(pkg);
            // Strict "<" keeps the first entry among equal ranks.
            if (r < bestRank) { bestRank = r; best = c; }
        }
        return best;                                     // null → system default
    }
}
