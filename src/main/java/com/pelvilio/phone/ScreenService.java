package com.pelvilio.phone;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.RunPlan;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The accessibility service behind the screen tools: screen reads the window in front, act runs
 * one step and run a whole RunPlan. Every step passes RunPlan's risk screen before it acts.
 */
public final class ScreenService extends AccessibilityService {

    /** The connected service; null while Android has it switched off. */
    static volatile ScreenService instance;

    /** True while act or run is acting; LinkService.handsOnNow reads it. */
    private static volatile boolean acting;
    /** Set by stopActing; the running plan checks it between steps and while it waits. */
    private static volatile boolean stopAsked;

    /** Nodes listed by screen, at most. */
    static final int MAX_NODES = 300;
    /** Time kept back from the request's deadline for the reply. */
    static final long REPLY_MS = 1500;
    /** Lets the window catch up with the last step before screen_after reads it. */
    static final long SETTLE_MS = 300;
    static final long POLL_MS = 250;

    /** An assistant is acting on the screen right now. */
    static boolean acting() {
        return acting;
    }

    /** Ends the running act or run at its next check. */
    static void stopActing() {
        stopAsked = true;
    }

    @Override protected void onServiceConnected() {
        instance = this;
    }

    @Override public boolean onUnbind(Intent intent) {
        if (instance == this) instance = null;
        stopActing();
        return super.onUnbind(intent);
    }

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    /** Runs the screen tools: screen, act and run. */
    static Map<String, Object> run(Context c, String tool, Map<String, Object> args, long deadline) throws Exception {
        ScreenService s = instance;
        if (s == null) {
            throw new OpError("unavailable", "Screen control is off in Android's accessibility "
                    + "settings. The owner can turn it on there.");
        }
        switch (tool) {
            case "screen":
                return s.screen(Json.bool(args, "image", false));
            case "act": {
                // One step is a plan of one: the step map itself, validated the same way.
                Map<String, Object> plan = new LinkedHashMap<>(args);
                plan.put("steps", Collections.singletonList(args));
                return s.runPlan(c, plan, deadline);
            }
            case "run":
                return s.runPlan(c, args, deadline);
            default:
                throw new OpError("unsupported", "Unknown request.");
        }
    }

    // --- screen -------------------------------------------------------

    /** The window in front: its package and the nodes that show or take something. */
    Map<String, Object> screen(boolean image) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        List<AccessibilityNodeInfo> all = nodes(root);
        List<Object> rows = new ArrayList<>();
        for (AccessibilityNodeInfo n : all) {
            String text = str(n.getText()), desc = str(n.getContentDescription());
            String id = n.getViewIdResourceName();
            // Bare layout nodes say nothing and take nothing, so they are left out.
            if (text == null && desc == null && id == null && !n.isClickable()
                    && !n.isEditable() && !n.isScrollable()) continue;
            if (rows.size() >= MAX_NODES) break;
            Rect b = new Rect();
            n.getBoundsInScreen(b);
            Map<String, Object> row = Json.map();
            if (text != null) row.put("text", text);
            if (desc != null) row.put("desc", desc);
            if (id != null) row.put("id", id);
            row.put("bounds", Arrays.asList(b.left, b.top, b.right, b.bottom));
            if (n.isClickable()) row.put("click", true);
            if (n.isEditable()) row.put("edit", true);
            if (n.isScrollable()) row.put("scroll", true);
            if (n.isCheckable()) row.put("checked", n.isChecked());
            if (n.isFocused()) row.put("focused", true);
            rows.add(row);
        }
        Map<String, Object> out = Json.map("package", pkg(root), "nodes", rows,
                "truncated", rows.size() >= MAX_NODES);
        if (image) picture(out);
        return out;
    }

    /** Adds a JPEG of the screen, or the reason there is none. */
    private void picture(Map<String, Object> out) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            out.put("image_error", "A picture of the screen needs Android 11 or newer.");
            return;
        }
        AtomicReference<String> jpeg = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Without canTakeScreenshot in its config Android refuses the service: no picture, as on a failure.
        try {
            takeScreenshot(Display.DEFAULT_DISPLAY, Runnable::run, new TakeScreenshotCallback() {
                @Override public void onSuccess(ScreenshotResult r) {
                    try {
                        Bitmap hw = Bitmap.wrapHardwareBuffer(r.getHardwareBuffer(), r.getColorSpace());
                        if (hw == null) return;
                        // Compress needs a software copy; the long side is held to 1280 px.
                        Bitmap sw = hw.copy(Bitmap.Config.ARGB_8888, false);
                        float k = Math.min(1f, 1280f / Math.max(sw.getWidth(), sw.getHeight()));
                        if (k < 1f) sw = Bitmap.createScaledBitmap(sw,
                                Math.round(sw.getWidth() * k), Math.round(sw.getHeight() * k), true);
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        sw.compress(Bitmap.CompressFormat.JPEG, 70, buf);
                        jpeg.set(Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP));
                    } catch (RuntimeException ignored) {
                    } finally {
                        r.getHardwareBuffer().close();
                        done.countDown();
                    }
                }
                @Override public void onFailure(int code) {
                    done.countDown();
                }
            });
        } catch (SecurityException refused) {
            done.countDown();
        }
        try { done.await(3, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        if (jpeg.get() != null && !jpeg.get().isEmpty()) {
            out.put("image", jpeg.get());
            out.put("image_mime", "image/jpeg");
        } else {
            out.put("image_error", "Android did not give a picture of the screen.");
        }
    }

    // --- act and run --------------------------------------------------

    private Map<String, Object> runPlan(Context c, Map<String, Object> args, long deadline) throws Exception {
        // A deadline already past still gives a budget of 1 ms, never parse's full default.
        long budget = Math.max(1, deadline - System.currentTimeMillis() - REPLY_MS);
        // The whole plan is checked here, before any step runs.
        RunPlan.Plan plan = RunPlan.parse(args, budget);
        synchronized (ScreenService.class) {
            if (acting) throw new OpError("failed", "Another screen action is still running.");
            acting = true;
            stopAsked = false;
        }
        StatusNotification.refresh(c);
        try {
            long end = System.currentTimeMillis() + plan.budgetMs;
            List<Object> done = new ArrayList<>();
            for (RunPlan.Step step : plan.steps) {
                if (stopAsked) {
                    throw new OpError("stopped", "The owner stopped screen control. " + ran(step.index));
                }
                if (System.currentTimeMillis() >= end) {
                    throw new OpError("failed", "The run ran out of time before step "
                            + step.index + ". " + ran(step.index));
                }
                done.add(step(c, step, end));
            }
            Map<String, Object> out = Json.map("done", (long) done.size(), "steps", done);
            if (plan.screenAfter) {
                sleep(Math.min(SETTLE_MS, end - System.currentTimeMillis()));
                out.put("screen", screen(plan.imageAfter));
            }
            return out;
        } finally {
            acting = false;
            StatusNotification.refresh(c);
        }
    }

    /** "No step ran." or which steps did, for a message about a run that stopped. */
    static String ran(int index) {
        if (index == 0) return "No step ran.";
        return index == 1 ? "Step 0 ran." : "Steps 0 to " + (index - 1) + " ran.";
    }

    /** Runs one checked step, or throws why it did not. */
    private Map<String, Object> step(Context c, RunPlan.Step s, long end) throws Exception {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        String pkg = pkg(root);
        // A money app in front pauses every step unless the step itself approves money.
        String paused = "money".equals(RunPlan.appRisk(pkg)) ? pkg : null;
        if (!RunPlan.allowed(RunPlan.approved(s, "money"), s.args, paused)) {
            throw new OpError("paused", "Step " + s.index + ": " + pkg + " is a money app, so the run "
                    + "paused there. Ask the owner, then send the step with approved \"money\". "
                    + ran(s.index));
        }
        Map<String, Object> out = Json.map("step", (long) s.index, "do", s.kind);
        switch (s.kind) {
            case "tap": {
                if (s.target.any()) {
                    AccessibilityNodeInfo n = find(root, s.target);
                    if (n == null) throw missing(s);
                    AccessibilityNodeInfo hit = clickable(n);
                    String label = join(label(n), hit == n ? null : label(hit));
                    check(s, RunPlan.tapRisk(label, pkg));
                    out.put("on", label);
                    if (hit != null && hit.performAction(AccessibilityNodeInfo.ACTION_CLICK)) break;
                    // Nothing clickable took the click: tap the middle of what was found.
                    Rect b = new Rect();
                    n.getBoundsInScreen(b);
                    gesture(s, b.centerX(), b.centerY(), b.centerX(), b.centerY(), 50, end);
                } else {
                    int x = (int) Json.num(s.args, "x", 0), y = (int) Json.num(s.args, "y", 0);
                    pointTap(s, root, pkg, x, y, end, out);
                }
                break;
            }
            case "type": {
                AccessibilityNodeInfo n = s.target.any() ? find(root, s.target) : focusedField(root);
                if (n == null) {
                    if (s.target.any()) throw missing(s);
                    throw new OpError("not_found", "Step " + s.index + ": no text field has focus; "
                            + "say which one with into. " + ran(s.index));
                }
                if (!n.isEditable()) {
                    throw new OpError("failed", "Step " + s.index + ": " + s.target
                            + " is not a text field. " + ran(s.index));
                }
                check(s, RunPlan.typeRisk(pkg));
                String text = Json.str(s.args, "text", "");
                Bundle b = new Bundle();
                b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
                if (!n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b)) {
                    throw new OpError("failed", "Step " + s.index + ": the field did not take the text. "
                            + ran(s.index));
                }
                out.put("chars", (long) text.length());
                break;
            }
            case "key": {
                String key = Json.str(s.args, "key", "");
                out.put("pressed", key);
                if (key.equals("enter")) {
                    check(s, RunPlan.enterRisk(pkg));
                    AccessibilityNodeInfo f = focusedField(root);
                    boolean ok = f != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && f.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.getId());
                    if (!ok) throw new OpError("failed", "Step " + s.index
                            + ": no text field with focus took Enter. " + ran(s.index));
                    break;
                }
                int action = key.equals("back") ? GLOBAL_ACTION_BACK
                        : key.equals("home") ? GLOBAL_ACTION_HOME
                        : key.equals("recents") ? GLOBAL_ACTION_RECENTS
                        : GLOBAL_ACTION_NOTIFICATIONS;
                if (!performGlobalAction(action)) {
                    throw new OpError("failed", "Step " + s.index + ": Android did not press "
                            + key + ". " + ran(s.index));
                }
                break;
            }
            case "wait_for": {
                long until = Math.min(end, System.currentTimeMillis() + RunPlan.waitMs(s));
                AccessibilityNodeInfo n;
                while ((n = find(getRootInActiveWindow(), s.target)) == null) {
                    if (stopAsked) {
                        throw new OpError("stopped", "The owner stopped screen control. " + ran(s.index));
                    }
                    if (System.currentTimeMillis() + POLL_MS > until) {
                        throw new OpError("not_found", "Step " + s.index + ": " + s.target
                                + " did not show up in time. " + ran(s.index));
                    }
                    sleep(POLL_MS);
                }
                out.put("found", label(n));
                break;
            }
            case "swipe": {
                int[] p = swipePoints(s.args);
                // A swipe that barely moves is a tap, and is screened like one.
                if (RunPlan.swipeIsTap(p[0], p[1], p[2], p[3])) {
                    pointTap(s, root, pkg, p[0], p[1], end, out);
                } else {
                    gesture(s, p[0], p[1], p[2], p[3], 300, end);
                }
                break;
            }
            case "open_app": {
                String want = Json.str(s.args, "package", null);
                if (want == null) want = TextOps.findApp(c, Json.str(s.args, "name", null));
                if (want == null) throw new OpError("not_found", "Step " + s.index
                        + ": no app like that is installed. " + ran(s.index));
                // Opening a messaging app sends nothing, so it is screened like typing into it.
                check(s, RunPlan.typeRisk(want));
                out.putAll(TextOps.openApp(c, Json.map("package", want)));
                break;
            }
            case "open_url":
                out.putAll(TextOps.openUrl(c, Json.map("url", Json.str(s.args, "url", ""))));
                break;
            default: // pause
                sleep(Math.min(RunPlan.pauseMs(s), end - System.currentTimeMillis()));
                break;
        }
        return out;
    }

    /** A tap on a point, screened by the label found under it. */
    private void pointTap(RunPlan.Step s, AccessibilityNodeInfo root, String pkg, int x, int y,
            long end, Map<String, Object> out) throws Exception {
        AccessibilityNodeInfo under = null;
        Rect b = new Rect();
        // The last node in tree order that holds the point is the deepest one drawn there.
        for (AccessibilityNodeInfo n : nodes(root)) {
            n.getBoundsInScreen(b);
            if (b.contains(x, y)) under = n;
        }
        String label = under == null ? null : label(under);
        check(s, RunPlan.pointRisk(label, pkg));
        if (label != null) out.put("on", label);
        gesture(s, x, y, x, y, 50, end);
    }

    /** Throws needs_approval unless the step approves this risk. */
    private static void check(RunPlan.Step s, String risk) throws OpError {
        if (RunPlan.approved(s, risk)) return;
        throw new OpError("needs_approval", "Step " + s.index + " looks like a " + risk
                + " action. Ask the owner, then send the step with approved \"" + risk + "\". "
                + ran(s.index));
    }

    private static OpError missing(RunPlan.Step s) {
        return new OpError("not_found", "Step " + s.index + ": nothing on the screen matches "
                + s.target + ". " + ran(s.index));
    }

    /** Dispatches a stroke and waits for Android to finish it. */
    private void gesture(RunPlan.Step s, int x, int y, int x2, int y2, long ms, long end) throws OpError {
        Path path = new Path();
        path.moveTo(Math.max(0, x), Math.max(0, y));
        path.lineTo(Math.max(0, x2), Math.max(0, y2));
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, ms)).build();
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        boolean sent = dispatchGesture(g, new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription d) { ok.set(true); done.countDown(); }
            @Override public void onCancelled(GestureDescription d) { done.countDown(); }
        }, null);
        boolean answered = false;
        if (sent) {
            try {
                answered = done.await(Math.max(0, Math.min(ms + 1000,
                        end - System.currentTimeMillis())), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {}
        }
        if (!sent || (answered && !ok.get())) {
            throw new OpError("failed", "Step " + s.index + ": Android did not perform the gesture. "
                    + ran(s.index));
        }
    }

    /** x, y, x2, y2 of a swipe: the given points, or a stroke across the screen for dir. */
    private int[] swipePoints(Map<String, Object> a) {
        String dir = Json.str(a, "dir", null);
        if (dir == null) {
            return new int[] { (int) Json.num(a, "x", 0), (int) Json.num(a, "y", 0),
                    (int) Json.num(a, "x2", 0), (int) Json.num(a, "y2", 0) };
        }
        DisplayMetrics m = getResources().getDisplayMetrics();
        int w = m.widthPixels, h = m.heightPixels;
        // "up" moves the finger up, so the content scrolls down the page.
        switch (dir) {
            case "up": return new int[] { w / 2, h * 7 / 10, w / 2, h * 3 / 10 };
            case "down": return new int[] { w / 2, h * 3 / 10, w / 2, h * 7 / 10 };
            case "left": return new int[] { w * 8 / 10, h / 2, w * 2 / 10, h / 2 };
            default: return new int[] { w * 2 / 10, h / 2, w * 8 / 10, h / 2 };
        }
    }

    // --- nodes --------------------------------------------------------

    /** The visible nodes of the window, in tree order. */
    static List<AccessibilityNodeInfo> nodes(AccessibilityNodeInfo root) {
        List<AccessibilityNodeInfo> out = new ArrayList<>();
        if (root != null) walk(root, out, 0);
        return out;
    }

    private static void walk(AccessibilityNodeInfo n, List<AccessibilityNodeInfo> out, int depth) {
        // Depth is bounded so a malformed tree cannot recurse without end.
        if (depth > 60) return;
        if (n.isVisibleToUser()) out.add(n);
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo ch = n.getChild(i);
            if (ch != null) walk(ch, out, depth + 1);
        }
    }

    /** The node that answers the target best; the first one on a tie. */
    static AccessibilityNodeInfo find(AccessibilityNodeInfo root, RunPlan.Target t) {
        AccessibilityNodeInfo best = null;
        int top = 0;
        for (AccessibilityNodeInfo n : nodes(root)) {
            int sc = RunPlan.score(t, str(n.getText()), str(n.getContentDescription()),
                    n.getViewIdResourceName());
            if (sc > top) { top = sc; best = n; }
        }
        return best;
    }

    /** The node itself when it takes clicks, else its nearest ancestor that does, else null. */
    private static AccessibilityNodeInfo clickable(AccessibilityNodeInfo n) {
        for (AccessibilityNodeInfo p = n; p != null; p = p.getParent()) {
            if (p.isClickable()) return p;
        }
        return null;
    }

    private static AccessibilityNodeInfo focusedField(AccessibilityNodeInfo root) {
        for (AccessibilityNodeInfo n : nodes(root)) {
            if (n.isFocused() && n.isEditable()) return n;
        }
        return null;
    }

    /** Text, description and view id together, for the risk screen (RunPlan.words splits ids). */
    private static String label(AccessibilityNodeInfo n) {
        if (n == null) return null;
        return join(join(str(n.getText()), str(n.getContentDescription())), n.getViewIdResourceName());
    }

    private static String join(String a, String b) {
        if (a == null || a.isEmpty()) return b == null || b.isEmpty() ? null : b;
        return b == null || b.isEmpty() ? a : a + " " + b;
    }

    private static String pkg(AccessibilityNodeInfo root) {
        return root == null || root.getPackageName() == null ? "" : root.getPackageName().toString();
    }

    private static String str(CharSequence s) {
        return s == null || s.toString().trim().isEmpty() ? null : s.toString();
    }

    /** Sleeps in short slices so stopActing is seen at once. */
    private static void sleep(long ms) {
        long until = System.currentTimeMillis() + ms;
        try {
            while (!stopAsked && System.currentTimeMillis() < until) {
                Thread.sleep(Math.min(50, Math.max(1, until - System.currentTimeMillis())));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
