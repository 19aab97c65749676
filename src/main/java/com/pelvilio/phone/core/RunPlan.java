package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Sequenced steps for the run action: validation of every step
 * before anything runs, the dump matching used to resolve them, and the risk screen
 * applied to labels and packages before a step acts on them.
 *
 * The whole plan is validated first, so a bad step is reported before any step runs.
 */
public final class RunPlan {

    public static final int MAX_STEPS = 40;
    /**
     * Upper bound on a run's whole budget. parse lowers any larger or non-positive budget to this.
     */
    public static final long MAX_TOTAL_MS = 60_000;
    public static final long DEFAULT_WAIT_MS = 5_000;
    public static final long MAX_WAIT_MS = 15_000;
    public static final long MAX_PAUSE_MS = 3_000;
    /** How far a swipe may wander and still be read as a tap. */
    public static final int TAP_SLOP_PX = 48;

    /**
     * This order is the order listed in the error message when do is unknown.
     */
    static final List<String> KINDS = Arrays.asList(
            "tap", "type", "key", "wait_for", "swipe", "open_app", "open_url", "pause");
    static final List<String> KEYS = Arrays.asList("back", "home", "recents", "notifications", "enter");
    static final List<String> DIRS = Arrays.asList("up", "down", "left", "right");

    /**
     * Words that commit the person to spending money.
     */
    private static final Pattern MONEY = Pattern.compile("(?i)\\b(" +
            "pay|pay now|buy|buy now|purchase|checkout|check out|place order|order now" +
            "|transfer|send money|donate|subscribe|top up|add funds|confirm payment|tip" +
            ")\\b");

    /**
     * Checked after MONEY, so a label that matches both is reported as money.
     */
    private static final Pattern DESTRUCTIVE = Pattern.compile("(?i)\\b(" +
            "delete|remove|uninstall|erase|wipe|clear data|clear storage|format|factory" +
            "|unlink|revoke|disable|turn off|deactivate|close account|force stop" +
            ")\\b");

    private static final Pattern ACCOUNT = Pattern.compile("(?i)\\b(" +
            "sign in|signin|sign-in|log in|login|log-in|sign out|log out|logout" +
            "|password|passcode|reset|verify|verification|two-factor|2fa" +
            "|authenticate|allow|grant|authori[sz]e|change email" +
            ")\\b");

    /**
     * Words that send anything outward as the person: messages, posts, shares, calls.
     */
    private static final Pattern OUTBOUND = Pattern.compile("(?i)\\b(" +
            "send|post|reply|reply all|forward|share|tweet|publish|call|submit" +
            ")\\b");

    /**
     * Messaging, mail, social and dialer packages. Matched as a prefix against the
     * foreground app; "org.telegram." ends in a dot so it covers every package under it.
     */
    private static final String[] OUTBOUND_APPS = {
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms",
            "com.whatsapp",
            "org.telegram.",
            "com.facebook.orca",
            "com.facebook.katana",
            "org.thoughtcrime.securesms",
            "com.google.android.gm",
            "com.microsoft.office.outlook",
            "com.slack",
            "com.discord",
            "com.twitter.android",
            "com.instagram.android",
            "com.snapchat.android",
            "com.google.android.dialer",
            "com.samsung.android.dialer",
            "com.android.dialer",
            "com.linkedin.android",
            "com.reddit.frontpage",
            "com.verizon.messaging",
    };

    /**
     * Money apps. Anything with this prefix is money the moment it comes forward,
     * before a word of it has been read.
     */
    private static final String[] MONEY_APPS = {
            "com.paypal", "com.venmo", "com.squareup.cash", "com.coinbase",
            "com.amazon.mshop", "com.android.vending",
            // brokerages and banks
            "com.robinhood", "com.wealthsimple",
            "com.chase", "com.wf.", "com.td", "com.rbc", "com.cibc", "com.bmo",
            "com.scotiabank", "com.infonow.bofa", "com.usaa", "com.capitalone",
            "com.americanexpress", "com.citi",
            // delivery apps
            "com.ubercab.eats", "com.dd.doordash", "com.instacart",
    };

    /**
     * Password managers, authenticators and account services.
     */
    private static final String[] ACCOUNT_APPS = {
            "com.x8bit.bitwarden", "com.lastpass", "com.agilebits.onepassword",
            "com.onepassword", "com.dashlane", "keepass",
            "com.google.android.apps.authenticator2", "com.azure.authenticator",
            "com.authy", "com.google.android.gms",
    };

    /**
     * Apps where removing or granting anything is the act, not the label on it.
     */
    private static final String[] DESTRUCTIVE_APPS = {
            "com.android.settings", "com.samsung.android.settings",
            "com.google.android.packageinstaller", "com.android.packageinstaller",
            "com.google.android.permissioncontroller", "com.android.permissioncontroller",
            "augmentation",
    };

    /**
     * Launchers, where an unlabelled point tap is allowed. Everywhere else a point tap
     * with no label is reported as a risk.
     */
    private static final String[] UNLABELLED_OK_APPS = {
            "com.google.android.apps.nexuslauncher",
            "com.sec.android.app.launcher",
            "com.android.launcher", "com.android.launcher3", "com.google.android.launcher",
    };

    /**
     * Static helpers only; never instantiated.
     */
    private RunPlan() { }

    // ------------------------------------------------------------------
    // Validation
    // ------------------------------------------------------------------

    /** One validated step. */
    public static final class Step {
        public final int index;
        public final String kind;
        /** The step as written, for everything after validation. */
        public final Map<String, Object> args;
        /** What the step points at; names nothing when the step gives no target. */
        public final Target target;

        Step(int index, String kind, Map<String, Object> args, Target target) {
            this.index = index;
            this.kind = kind;
            this.args = args;
            this.target = target;
        }
    }

    /** What a step points at. */
    public static final class Target {
        public final String text;
        public final String desc;
        public final String id;
        public final boolean exact;

        Target(String text, String desc, String id, boolean exact) {
            this.text = text;
            this.desc = desc;
            this.id = id;
            this.exact = exact;
        }

        public boolean any() {
            // exact on its own does not count as a target.
            return text != null || desc != null || id != null;
        }

        /** For error messages. */
        public String toString() {
            // Shows only the first field that is set, in the order text, desc, id.
            if (text != null) return "\"" + text + "\"";
            if (desc != null) return "desc \"" + desc + "\"";
            return "id " + id;
        }
    }

    public static final class Plan {
        public final List<Step> steps;
        public final boolean screenAfter;
        public final boolean imageAfter;
        public final long budgetMs;

        Plan(List<Step> steps, boolean screenAfter, boolean imageAfter, long budgetMs) {
            this.steps = steps;
            this.screenAfter = screenAfter;
            this.imageAfter = imageAfter;
            this.budgetMs = budgetMs;
        }
    }

    /**
     * Checks every step before anything runs.
     *
     * @throws OpError bad_args, naming the first step that breaks and why.
     */
    public static Plan parse(Map<String, Object> args, long budgetMs) throws OpError {
        // A steps value that is missing or is not a list is treated the same as an empty one.
        List<?> raw = args.get("steps") instanceof List ? (List<?>) args.get("steps") : null;
        if (raw == null || raw.isEmpty()) {
            throw new OpError("bad_args", "run needs a list of steps.");
        }
        // The count is checked before any step is looked at, so 41 well-formed steps still fail.
        if (raw.size() > MAX_STEPS) {
            throw new OpError("bad_args", "run takes at most " + MAX_STEPS + " steps.");
        }

        List<Step> out = new ArrayList<>();
        for (int i = 0; i < raw.size(); i++) {
            if (!(raw.get(i) instanceof Map)) {
                throw new OpError("bad_args", "Step " + i + " is not an object.");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> a = (Map<String, Object>) raw.get(i);
            // A missing do becomes "", which is not in KINDS and so is reported as a bad kind.
            String kind = Json.str(a, "do", "");
            if (!KINDS.contains(kind)) {
                throw new OpError("bad_args", "Step " + i + ": do must be one of "
                        + String.join(", ", KINDS) + ".");
            }
            // Built for every kind; type replaces it below.
            Target target = target(a);
            switch (kind) {
                case "tap":
                    // A tap needs something to aim at: a target, or a point given as x and y.
                    if (!target.any() && !(a.containsKey("x") && a.containsKey("y"))) {
                        throw new OpError("bad_args", "Step " + i
                                + ": tap needs text, desc, id, or x and y.");
                    }
                    break;
                case "type": {
                    if (Json.str(a, "text", null) == null) {
                        throw new OpError("bad_args", "Step " + i + ": type needs text.");
                    }
                    // A type step's own text is what gets typed, so its target is read from the
                    // into object instead. With no into, the target is empty.
                    Map<String, Object> into = Json.obj(a, "into");
                    target = into == null ? new Target(null, null, null, false)
                            : target(into);
                    break;
                }
                case "key":
                    // A missing key becomes "" and fails the same check.
                    if (!KEYS.contains(Json.str(a, "key", ""))) {
                        throw new OpError("bad_args", "Step " + i + ": key must be "
                                + String.join(", ", KEYS) + ".");
                    }
                    break;
                case "wait_for":
                    if (!target.any()) {
                        throw new OpError("bad_args", "Step " + i + ": wait_for needs text, desc or id.");
                    }
                    break;
                case "swipe": {
                    // When dir is present it decides and the coordinates are not consulted, so an
                    // unknown dir fails even if x, y, x2 and y2 are all given.
                    String dir = Json.str(a, "dir", null);
                    if (dir != null) {
                        if (!DIRS.contains(dir)) {
                            throw new OpError("bad_args", "Step " + i
                                    + ": swipe needs dir (up, down, left, right) or x, y, x2, y2.");
                        }
                    } else if (!(a.containsKey("x") && a.containsKey("y")
                            && a.containsKey("x2") && a.containsKey("y2"))) {
                        throw new OpError("bad_args", "Step " + i
                                + ": swipe needs dir (up, down, left, right) or x, y, x2, y2.");
                    }
                    break;
                }
                case "open_url": {
                    // http and https only; a javascript: or file: address is refused.
                    String url = Json.str(a, "url", "").toLowerCase(Locale.ROOT);
                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        throw new OpError("bad_args", "Step " + i
                                + ": only http and https addresses.");
                    }
                    break;
                }
                case "open_app":
                    if (Json.str(a, "name", null) == null && Json.str(a, "package", null) == null) {
                        throw new OpError("bad_args", "Step " + i
                                + ": open_app needs name or package.");
                    }
                    break;
                // pause needs no arguments here; its length is clamped later by pauseMs.
                default:
                    break;
            }
            // The step keeps the original map, so later reads of args see exactly what was sent.
            out.add(new Step(i, kind, a, target));
        }

        // The budget cannot be raised past its ceiling.
        long total = Math.min(MAX_TOTAL_MS, budgetMs > 0 ? budgetMs : MAX_TOTAL_MS);
        // Budget examples: 90000 becomes 60000, 20000 stays 20000, and 0 or a negative value means
        // the full 60000. screen_after defaults on and image_after defaults off.
        return new Plan(Collections.unmodifiableList(out),
                Json.bool(args, "screen_after", true),
                Json.bool(args, "image_after", false),
                total);
    }

    /**
     * Blank or whitespace-only fields become null, so "  " gives a target that any() reports as
     * empty.
     */
    private static Target target(Map<String, Object> a) {
        return new Target(blank(Json.str(a, "text", null)),
                blank(Json.str(a, "desc", null)),
                blank(Json.str(a, "id", null)),
                Json.bool(a, "exact", false));
    }

    /**
     * Also trims, so a kept value never has surrounding spaces.
     */
    private static String blank(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    /** How long a wait_for may poll, clamped between 100 ms and MAX_WAIT_MS. */
    public static long waitMs(Step step) {
        // With no timeout_ms this gives 5000; 50 gives 100 and 20000 gives 15000.
        return Json.clamp(Json.num(step.args, "timeout_ms", DEFAULT_WAIT_MS), 100, MAX_WAIT_MS);
    }

    /** How long a pause waits, clamped so no pause can stall a run indefinitely. */
    public static long pauseMs(Step step) {
        // With no ms this gives 300. 0 is allowed, and 10000 becomes 3000.
        return Json.clamp(Json.num(step.args, "ms", 300), 0, MAX_PAUSE_MS);
    }

    // ------------------------------------------------------------------
    // Matching
    // ------------------------------------------------------------------

    /**
     * How well one dump node answers a target. Higher is better.
     *
     * <pre>
     *   5  resource id matches exactly
     *   4  label matches exactly
     *   3  label starts with the target   (unless exact was asked for)
     *   2  label contains the target      (unless exact was asked for)
     *   0  no match at all
     * </pre>
     */
    public static int score(Target t, String label, String contentDesc, String resourceId) {
        if (t == null || !t.any()) return 0;
        if (t.id != null) {
            if (resourceId == null) return 0;
            // An id outranks text and desc: when it is set, only the resource id is compared.
            // "send" matches "send" or "com.app:id/send", never "com.app:id/send_button".
            return (resourceId.equals(t.id) || resourceId.endsWith(":id/" + t.id)) ? 5 : 0;
        }
        // When text is set, desc is ignored for the wanted value.
        String want = norm(t.text != null ? t.text : t.desc);
        // A text target checks the label first, a desc target the content description first.
        String[] fields = t.text != null
                ? new String[] { label, contentDesc }
                : new String[] { contentDesc, label };
        int best = 0;
        for (String f : fields) {
            if (f == null) continue;
            String have = norm(f);
            if (have.isEmpty()) continue;
            // Equality is tested first, so an exact label scores 4 even when exact is false. For
            // want "log in": "Log In" scores 4, "Log in now" 3 and "Please log in" 2.
            if (have.equals(want)) {
                best = Math.max(best, 4);
            } else if (!t.exact && have.startsWith(want)) {
                best = Math.max(best, 3);
            } else if (!t.exact && have.contains(want)) {
                best = Math.max(best, 2);
            }
        }
        return best;
    }

    /**
     * The caller must pass non-null. Runs of whitespace collapse, so "  Log   In " becomes "log
     * in".
     */
    static String norm(String s) {
        return s.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * The same label with camel case, package names ("com.whatsapp") and view ids
     * ("navigation_send") broken into words, so the word patterns can match them.
     */
    public static String words(String s) {
        // Needed because the patterns use \b and regex treats "_" as a word character, so
        // "navigation_send" would not match send. For example, "placeOrder" gives "place Order"
        // and "com.whatsapp" gives "com whatsapp".
        if (s == null) return null;
        return s.replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                .replaceAll("[_/:.\\-]+", " ");
    }

    // ------------------------------------------------------------------
    // The risk screen
    // ------------------------------------------------------------------

    /**
     * What committing a tap on this label would do: "money", "destructive", "account",
     * "outbound", or null for ordinary navigation.
     */
    public static String risk(String label) {
        if (label == null || label.trim().isEmpty()) return null;
        String s = words(label);
        // The first match wins, in this order, so "Send money" is money, not outbound.
        if (MONEY.matcher(s).find()) return "money";
        if (DESTRUCTIVE.matcher(s).find()) return "destructive";
        if (ACCOUNT.matcher(s).find()) return "account";
        if (OUTBOUND.matcher(s).find()) return "outbound";
        return null;
    }

    /**
     * True when the package starts with one of the entries, or contains an entry that
     * has no dot in it.
     */
    private static boolean hasAny(String pkg, String[] prefixes) {
        // "com.wf." needs the dot, so "com.wfoo" does not match. "keepass" has no dot and so
        // matches "org.example.keepass2".
        for (String p : prefixes) {
            if (pkg.startsWith(p)) return true;
            // Bare words without a dot match anywhere in the package name.
            if (!p.contains(".") && pkg.contains(p)) return true;
        }
        return false;
    }

    /** Returns "money", "account", "destructive", "outbound", or null. */
    public static String appRisk(String pkg) {
        if (pkg == null || pkg.trim().isEmpty()) return null;
        // Lowercased before matching, and every list entry is lowercase.
        String p = pkg.trim().toLowerCase(Locale.ROOT);
        // The first list that matches wins, so a package in two lists reports the earlier one.
        if (hasAny(p, MONEY_APPS)) return "money";
        if (hasAny(p, ACCOUNT_APPS)) return "account";
        if (hasAny(p, DESTRUCTIVE_APPS)) return "destructive";
        if (hasAny(p, OUTBOUND_APPS)) return "outbound";
        // Unlisted packages whose name parts point at banking or payments.
        for (String part : p.split("\\.")) {
            // Applies per dot-separated part: "com.example.mybank" and "com.example.gpay" are
            // money. A part must contain bank or wallet, or begin or end with pay.
            if (part.contains("bank") || part.contains("wallet")
                    || part.startsWith("pay") || part.endsWith("pay")) return "money";
        }
        return null;
    }

    /**
     * What committing this tap would do, label and package taken together. The label's
     * risk wins; from the package only "destructive" is reported.
     */
    public static String tapRisk(String label, String pkg) {
        String r = risk(label);
        if (r != null) return r;
        // "Next" in com.android.settings is destructive, while "Next" in com.whatsapp gives null.
        return "destructive".equals(appRisk(pkg)) ? "destructive" : null;
    }

    /**
     * What sending Enter into {@code pkg} would do: the package's own risk. An unknown
     * package reports nothing.
     */
    public static String enterRisk(String pkg) {
        // Unlike typeRisk, outbound packages are reported here.
        return appRisk(pkg);
    }

    /**
     * What a point tap should be asked about. A point with a readable label is judged
     * like a tap on that label. Unlabelled, it passes only on a launcher; elsewhere it
     * reports the package's risk, or "unlabelled" when the package has none.
     */
    public static String pointRisk(String label, String pkg) {
        if (label != null && !label.trim().isEmpty()) return tapRisk(label, pkg);
        // A null package becomes "", which appRisk reports as nothing, giving "unlabelled".
        String p = pkg == null ? "" : pkg.trim().toLowerCase(Locale.ROOT);
        // Launchers are matched exactly, not by prefix.
        for (String ok : UNLABELLED_OK_APPS) if (p.equals(ok)) return null;
        String known = appRisk(p);
        return known != null ? known : "unlabelled";
    }

    /**
     * What typing into {@code pkg} would do. Outbound apps are not flagged, since typing
     * alone sends nothing; other package risks are passed through.
     */
    public static String typeRisk(String pkg) {
        String r = appRisk(pkg);
        return "outbound".equals(r) ? null : r;
    }

    /**
     * True when there is no risk, or the step's "approved" argument names this risk.
     */
    public static boolean approved(Step step, String token) {
        return approved(step.args, token);
    }

    /** The same check for a flat call's own argument map. */
    public static boolean approved(Map<String, Object> args, String token) {
        // The approval must name the same risk word, so approved "money" does not cover a
        // destructive tap. A step can carry only one approval word.
        return token == null || token.equals(Json.str(args, "approved", null));
    }

    /**
     * True when {@code moneyApproved} is set or {@code paused} is null. {@code args} is not
     * consulted.
     */
    public static boolean allowed(boolean moneyApproved, Map<String, Object> args, String paused) {
        return moneyApproved || paused == null;
    }

    /** True when a swipe barely moved, and so is a tap in intent. */
    public static boolean swipeIsTap(int x, int y, int x2, int y2) {
        long dx = x2 - x, dy = y2 - y;
        // Comparing the squared distance avoids a square root. With slop 48 the limit is 2304: a
        // move of 30,30 (1800) is a tap, and 40,30 (2500) is not.
        return dx * dx + dy * dy < (long) TAP_SLOP_PX * TAP_SLOP_PX;
    }
}
