/*
 * Runs ScreenService under Robolectric against a made-up active window: a clickable row holding an
 * unclickable "Open cart" label, a clickable "Pay now" node, a focused editable search field and
 * an invisible, zero-sized "Secret" node. Every tool goes through ScreenService.run via call, and
 * refused turns the expected OpError into a return value so its code and message can be checked.
 * The row's action listener records whether the service reports itself as acting at the moment of
 * the click. tearDown clears the static ScreenService.instance, the same field the last check
 * nulls to get an unavailable reply.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen, act and run tools on the accessibility service, over a window built from nodes. */
@RunWith(RobolectricTestRunner.class)
public class ScreenServiceTest {
    private ScreenService svc;
    private AccessibilityNodeInfo root, row, pay, field;
    /**
     * The row's action listener appends ScreenService.acting() here at each click; list.add
     * returning true also serves as the action's success result.
     */
    private final List<Boolean> handsOnAtClick = new ArrayList<>();

    @Before public void setUp() {
        // create() runs only onCreate, so onServiceConnected is called by hand before the window
        // is set.
        svc = Robolectric.buildService(ScreenService.class).create().get();
        svc.onServiceConnected();
        // The root spans the whole 1080 by 2000 screen and carries no text or id.
        root = node(null, null, null, false, 0, 0, 1080, 2000);
        row = node(root, null, "row", true, 0, 100, 1080, 200);
        // The label lies inside the row's bounds but is not clickable, so a tap on it has to go to
        // the clickable ancestor.
        node(row, "Open cart", null, false, 0, 100, 500, 200);
        pay = node(root, "Pay now", null, true, 0, 300, 1080, 400);
        field = node(root, null, "search", false, 0, 500, 1080, 600);
        field.setEditable(true);
        field.setFocused(true);
        // Clickable but not visible and with empty bounds, so it must never show up in the screen
        // reply.
        AccessibilityNodeInfo hidden = node(root, "Secret", null, true, 0, 0, 0, 0);
        hidden.setVisibleToUser(false);
        shadowOf(row).setOnPerformActionListener((action, args) -> handsOnAtClick.add(ScreenService.acting()));
        shadowOf(svc).setRootInActiveWindow(root);
    }

    @After public void tearDown() {
        ScreenService.instance = null;
    }

    /**
     * Each node gets the shop package, visibility and the given bounds; a non-null id is prefixed
     * with "com.example.shop:id/", and a non-null parent gets it as its last child.
     */
    private AccessibilityNodeInfo node(AccessibilityNodeInfo parent, String text, String id,
            boolean click, int l, int t, int r, int b) {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setPackageName("com.example.shop");
        n.setText(text);
        if (id != null) n.setViewIdResourceName("com.example.shop:id/" + id);
        n.setClickable(click);
        n.setVisibleToUser(true);
        n.setBoundsInScreen(new Rect(l, t, r, b));
        if (parent != null) shadowOf(parent).addChild(n);
        return n;
    }

    /**
     * Json.map pairs the varargs as key, value; the deadline is 30 seconds from now, long enough
     * that no tool here runs out of time unless it sets its own timeout.
     */
    private Map<String, Object> call(String tool, Object... kv) throws Exception {
        return ScreenService.run(RuntimeEnvironment.getApplication(), tool, Json.map(kv),
                System.currentTimeMillis() + 30_000);
    }

    /**
     * The trailing return null is never reached after fail, but the method needs it to compile.
     */
    private OpError refused(String tool, Object... kv) throws Exception {
        try {
            call(tool, kv);
        } catch (OpError e) {
            return e;
        }
        fail(tool + " was not refused");
        return null;
    }

    @Test public void readsTheWindowAndActsOnIt() throws Exception {
        // "image" true asks for a screenshot as well as the node list.
        Map<String, Object> screen = call("screen", "image", true);
        assertEquals("com.example.shop", screen.get("package"));
        String nodes = Json.write(screen.get("nodes"));
        // The nodes carry both plain text and the full resource id, e.g.
        // "com.example.shop:id/search".
        assertTrue(nodes, nodes.contains("Open cart") && nodes.contains("com.example.shop:id/search"));
        assertFalse(nodes, nodes.contains("Secret"));
        // The shadow's screenshot cannot be turned into a bitmap, so the reply says why.
        assertEquals("Android did not give a picture of the screen.", screen.get("image_error"));

        // The label is matched by its start; the click goes to the clickable row around it, and
        // the phone shows as attended only while it acts.
        Map<String, Object> tap = call("act", "do", "tap", "text", "open", "screen_after", false);
        // "open" in lower case matched "Open cart" by its start, and the click went only to the
        // row, not to the label node.
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(row).getPerformedActions());
        assertEquals(Arrays.asList(true), handsOnAtClick);
        // Once the act call returns, acting is false again.
        assertFalse(ScreenService.acting());
        // "screen_after" false leaves the screen out of the reply.
        assertFalse(tap.containsKey("screen"));

        // Typing into the field found by id, a back key and a zero-length pause; the plan gives no
        // screen_after, and the reply carries a screen.
        Map<String, Object> run = call("run", "steps", Arrays.asList(
                Json.map("do", "type", "text", "socks", "into", Json.map("id", "search")),
                Json.map("do", "key", "key", "back"),
                Json.map("do", "pause", "ms", 0)));
        // done counts finished steps and comes back as a Long, so it is compared with 3L, not 3.
        assertEquals(3L, run.get("done"));
        // The text arrives as the set-text argument of the field's first action with arguments.
        assertEquals("socks", String.valueOf(shadowOf(field).getPerformedActionsWithArgs().get(0).second
                .getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)));
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());
        assertTrue(run.get("screen") instanceof Map);
    }

    @Test public void refusesBadPlansRiskyStepsAndStops() throws Exception {
        // A bad step anywhere stops the plan before its first step runs.
        OpError bad = refused("run", "steps", Arrays.asList(
                Json.map("do", "tap", "text", "Open cart"), Json.map("do", "fly")));
        // Steps are numbered from zero: the tap is step 0 and the unknown "fly" is step 1.
        assertEquals("bad_args", bad.error);
        assertTrue(bad.getMessage(), bad.getMessage().startsWith("Step 1"));
        // The valid tap before the bad step did not run, so the whole plan is checked first.
        assertTrue(shadowOf(row).getPerformedActions().isEmpty());

        // A tap on a money label needs that very approval.
        assertEquals("needs_approval", refused("act", "do", "tap", "text", "Pay now").error);
        // An approval of another kind ("destructive") does not count; only "money" lets the tap
        // through.
        assertEquals("needs_approval", refused("act", "do", "tap", "text", "Pay now", "approved", "destructive").error);
        assertTrue(shadowOf(pay).getPerformedActions().isEmpty());
        call("act", "do", "tap", "text", "Pay now", "approved", "money");
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(pay).getPerformedActions());

        // An unlabelled point outside a launcher, and a swipe that is really such a tap.
        assertEquals("needs_approval", refused("act", "do", "tap", "x", 900, "y", 1500).error);
        // A swipe that moves 10 pixels each way is treated as that same tap.
        assertEquals("needs_approval", refused("act", "do", "swipe", "x", 900, "y", 1500, "x2", 910, "y2", 1510).error);
        assertTrue(shadowOf(svc).getGesturesDispatched().isEmpty());

        // Nothing matches, or the target never shows up in time.
        assertEquals("not_found", refused("act", "do", "tap", "text", "Checkout", "exact", true).error);
        assertEquals("not_found", refused("act", "do", "wait_for", "text", "Done", "timeout_ms", 100).error);

        // Stop ends the run at the next step.
        shadowOf(row).setOnPerformActionListener((action, args) -> { ScreenService.stopActing(); return true; });
        OpError stopped = refused("run", "steps", Arrays.asList(
                Json.map("do", "tap", "text", "Open cart"), Json.map("do", "key", "key", "home")));
        assertEquals("stopped", stopped.error);
        assertTrue(stopped.getMessage(), stopped.getMessage().endsWith("Step 0 ran."));
        assertTrue(shadowOf(svc).getGlobalActionsPerformed().isEmpty());

        // With a money app in front every step waits for a money approval.
        root.setPackageName("com.paypal.android.p2pmobile");
        // Here the refusal is "paused", not "needs_approval", even for a plain back key.
        assertEquals("paused", refused("act", "do", "key", "key", "back").error);
        call("act", "do", "key", "key", "back", "approved", "money");
        assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(svc).getGlobalActionsPerformed());

        // With no service instance every tool reports "unavailable".
        ScreenService.instance = null;
        assertEquals("unavailable", refused("screen").error);
    }
}
