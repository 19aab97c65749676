package com.pelvilio.phone.core;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Pure decisions for the {@code record} verb — how long to capture, what to
 * write (resolution + name), and whether a path belongs to an app-owned
 * clip. Platform-free so the policy is testable without a device or
 * encoder.
 */
public final class RecordPlan {

    /** Default capture length when the caller names none. */
    public static final int DEFAULT_SECONDS = 20;

    /** Minimum capture length. */
    public static final int MIN_SECONDS = 1;

    /** Maximum capture length. */
    public static final int MAX_SECONDS = 60;

    /** Short side of the saved video; the long side follows the aspect. */
    public static final int SHORT_SIDE = 720;

    /** Frames per second in the saved MP4. */
    public static final int FPS = 30;

    /** Target bitrate in bits/s. */
    public static final int BITRATE = 1_500_000;

    /** Shared-storage relative path the clip lands under. */
    public static final String FOLDER = "Download/PelviLio";

    /** MIME the clip is published with. */
    public static final String MIME = "video/mp4";

    /** Private subdirectory used for clip files. */
    public static final String PRIVATE_DIR = "recordings";

    /** Time reserved for finishing a recording after its frames are captured. */
    public static final long FINISH_MS = 8_000L;

    /** Bounds of the consent window returned by {@link #consentWindowMs}. */
    public static final long CONSENT_MAX_MS = 45_000L;
    public static final long CONSENT_MIN_MS = 5_000L;

    /**
     * The whole name must match, so a path with a subfolder can never pass. The copy suffix has
     * 1–3 digits.
     */
    private static final Pattern NAME =
            Pattern.compile("rec-\\d{8}-\\d{6}(-\\d{1,3})?\\.mp4");

    private RecordPlan() {}

    /**
     * Resolves the requested {@code seconds} param to a supported integer.
     * Fractional inputs are rounded up; the result is clamped to
     * [{@link #MIN_SECONDS}, {@link #MAX_SECONDS}]. Missing, non-numeric or
     * NaN values give {@link #DEFAULT_SECONDS}.
     */
    public static int seconds(Map<String, Object> params) {
        Object raw = (params == null) ? null : params.get("seconds");
        // Only Number values count. A string such as "30" gives the default.
        if (!(raw instanceof Number)) {
            return DEFAULT_SECONDS;
        }
        double d = ((Number) raw).doubleValue();
        if (Double.isNaN(d)) {
            return DEFAULT_SECONDS;
        }
        // Round up, then clamp. For example, 2.1 gives 3, 0 or negatives give 1, and +Infinity
        // rounds to Long.MAX_VALUE and clamps to 60.
        long s = Math.round(Math.ceil(d));
        if (s < MIN_SECONDS) {
            return MIN_SECONDS;
        }
        if (s > MAX_SECONDS) {
            return MAX_SECONDS;
        }
        return (int) s;
    }

    /**
     * True when the caller named a length beyond {@link #MAX_SECONDS}.
     * False for unset or supported lengths.
     */
    public static boolean capped(Map<String, Object> params) {
        Object raw = (params == null) ? null : params.get("seconds");
        // A value of 60.5 is capped and seconds() returns 60 for it. NaN compares false, so it is
        // not capped.
        return raw instanceof Number && ((Number) raw).doubleValue() > MAX_SECONDS;
    }

    /**
     * {width, height} for the capture, following the source aspect: the short
     * side is at most {@link #SHORT_SIDE}, the long side scales with it, both
     * rounded to a multiple of 16 (at least 16). A non-positive size falls
     * back to 720x1280.
     *
     * @param srcW source width
     * @param srcH source height
     * @return {width, height}, oriented like the source
     */
    public static int[] videoSize(int srcW, int srcH) {
        if (srcW <= 0 || srcH <= 0) {
            // 720 * 16 / 9 = 1280 in integer math, giving 720x1280.
            return new int[] {SHORT_SIDE, SHORT_SIDE * 16 / 9};   // portrait fallback
        }
        int shortSrc = Math.min(srcW, srcH);
        int longSrc = Math.max(srcW, srcH);
        // The short side is never scaled up. A source smaller than 720 keeps its own short side.
        double shortTarget = Math.min(SHORT_SIDE, shortSrc);
        int short16 = round16(shortTarget);
        // Example: 1080x2400 scales by 720/1080, giving a short side of 720 and a long side of
        // 1600. Both are already multiples of 16, so the result is {720, 1600}.
        int long16 = round16(longSrc * (shortTarget / shortSrc));
        // Tiny sources can round to 0, for example a 5-pixel side, so both sides are held at 16.
        if (short16 < 16) short16 = 16;
        if (long16 < 16) long16 = 16;
        // width is the short side for a portrait source, the long side for a landscape one.
        return srcW <= srcH ? new int[] {short16, long16} : new int[] {long16, short16};
    }

    /** Rounds {@code v} to the nearest multiple of 16. */
    static int round16(double v) {
        // Math.round rounds halves up: 8 gives 16, 24 gives 32, 7 gives 0.
        return ((int) Math.round(v / 16.0)) * 16;
    }

    /**
     * The timestamped shared-storage name for a capture that started at
     * {@code startMs}. {@link #nextName} adds the same-second copy suffix.
     */
    public static String fileName(long startMs, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        f.setTimeZone(tz);
        return "rec-" + f.format(new Date(startMs)) + ".mp4";
    }

    /**
     * The {@code attempt}-th candidate for {@code base} (0 or less = base),
     * e.g. attempt 3 gives "rec-…-3.mp4".
     */
    public static String nextName(String base, int attempt) {
        if (attempt <= 0) {
            return base;
        }
        // Assumes base ends in the 4-char ".mp4". Attempts from 1000 up give four-digit suffixes
        // that isClipPath rejects.
        return base.substring(0, base.length() - 4) + "-" + attempt + ".mp4";
    }

    /**
     * True only for the canonical paths this feature creates —
     * {@code Download/PelviLio/rec-YYYYMMDD-HHMMSS[-N].mp4}, N at most
     * 3 digits.
     *
     * @param relPath the relative path value verbatim
     */
    public static boolean isClipPath(String relPath) {
        if (relPath == null) {
            return false;
        }
        // The folder must be the clip folder itself, not just a matching basename.
        String prefix = FOLDER + "/";
        // This is a case-sensitive, exact folder prefix.
        if (!relPath.startsWith(prefix)) {
            return false;
        }
        String name = relPath.substring(prefix.length());
        return NAME.matcher(name).matches();
    }

    /**
     * The private file backing an app-owned clip, under
     * {@link #PRIVATE_DIR}, or null when the path is not a clip path.
     *
     * @param baseDir the host private files directory
     * @param relPath the relative path value verbatim
     */
    public static File privateClip(File baseDir, String relPath) {
        if (!isClipPath(relPath)) {
            return null;
        }
        // Drops "Download/PelviLio/" (24 chars), so only the file name is placed under
        // PRIVATE_DIR.
        return new File(new File(baseDir, PRIVATE_DIR), relPath.substring(FOLDER.length() + 1));
    }

    /**
     * True when {@code clip} sits directly in the canonical clip folder under
     * {@code shared} and has a canonical clip name.
     *
     * @param shared the shared-storage root
     * @param clip   the file to check
     */
    public static boolean inClipFolder(File shared, File clip) throws IOException {
        File canonicalFolder = new File(shared, FOLDER).getCanonicalFile();
        // File.equals compares path strings, so clip's parent must already be in canonical form to
        // match.
        return canonicalFolder.equals(clip.getParentFile())
                && NAME.matcher(clip.getName()).matches();
    }

    /**
     * How long to wait for a job recording {@code requestedSeconds}: a 58s
     * base plus the capture length, capped at 120s.
     *
     * @param requestedSeconds the {@link #seconds} result for the job
     */
    public static long jobWaitMs(int requestedSeconds) {
        // Example: 20 s gives 78,000 ms. The most seconds() can return is 60, which gives 118,000
        // ms, so the 120,000 cap is only reached by larger inputs.
        return Math.min(
                120_000L, 58_000L + requestedSeconds * 1_000L);
    }

    /**
     * How long a first-time capture may wait for user consent, or {@code -1}
     * when too little time is left. The remaining time minus the capture
     * length and {@link #FINISH_MS} is capped at {@link #CONSENT_MAX_MS}.
     *
     * @param remainingMs milliseconds before the running job's deadline
     * @param seconds normalized capture length
     * @return the consent window in {@code [CONSENT_MIN_MS, CONSENT_MAX_MS]}, or -1
     */
    public static long consentWindowMs(long remainingMs, int seconds) {
        // Example: with 78,000 ms left and 20 s, 78,000 - 20,000 - 8,000 = 50,000, capped to
        // 45,000. With 30,000 ms left, 2,000 remain and the result is -1.
        long budget = remainingMs - seconds * 1_000L - FINISH_MS;
        if (budget > CONSENT_MAX_MS) {
            budget = CONSENT_MAX_MS;
        }
        if (budget < CONSENT_MIN_MS) {
            return -1;                 // too close to the deadline to act usefully
        }
        return budget;
    }
}
