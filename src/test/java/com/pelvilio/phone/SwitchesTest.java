/*
 * Drives the phone panel the way the Console page does: JSON frames go in through page.port and
 * replies and pushed "state" events are read back from its received messages. post sends a frame
 * without waiting, so a confirmation dialog can be answered with answer before reply polls for the
 * matching id; page.call is used where no dialog stands. Store is pointed at a local phone service
 * in setUp, and tearDown closes the page, makes Store forget the app and stops the service. The
 * tests cover switch prompts, Full Control, platform permission screens, pairing and unlinking.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebMessage;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.standin.PhoneServiceStandIn;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The phone panel driven from the Console page: the switches, Full Control, the platform screens, pairing and unlinking. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsolePage.Page.class)
public class SwitchesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneServiceStandIn svc;
    private ConsolePage page;
    /**
     * Each frame takes the next id, so the first is 1001 and ids never repeat within a test.
     */
    private long ids = 1000;

    @Before public void setUp() throws Exception {
        svc = new PhoneServiceStandIn(0);
        Store.setBase(app, svc.base());
        page = new ConsolePage(new Intent(app, MainActivity.class));
        // Drains every queued activity start, so later opened() calls see only the starts a test
        // causes.
        while (shadowOf(app).getNextStartedActivity() != null) { } // the setup screen of a fresh start
    }

    @After public void tearDown() {
        page.close();
        Store.forget(app);
        svc.stop();
    }

    /** Posts a frame as the page does without waiting: a prompt may stand before the answer. */
    private long post(String method, Object... params) {
        long id = ++ids;
        // A frame holds version 1, the id, the page's nonce as "n", the method name and a params
        // map built from key, value pairs.
        page.port.postMessage(new WebMessage(Json.write(Json.map(
                "v", 1L, "id", id, "n", page.nonce, "method", method, "params", Json.map(params)))));
        // Lets the frame be handled far enough for a prompt to appear before post returns.
        ConsolePage.idle();
        return id;
    }

    /** The answer to that frame, once it came. */
    private Map<String, Object> reply(long id) {
        Object[] got = new Object[1];
        // Only a message with an "ok" key and this id is a reply; pushed events lack "ok", and the
        // -1 default keeps frames without an id from matching.
        ConsolePage.await(() -> {
            for (String s : page.port.getReceivedMessages()) {
                Map<String, Object> m = Json.parseObject(s);
                if (m.containsKey("ok") && Json.num(m, "id", -1) == id) got[0] = m;
            }
            return got[0] != null;
        });
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) got[0];
        return m;
    }

    /** Answers the prompt that stands: its title checked, then Turn on or Not now. */
    private static void answer(String title, boolean ok) {
        // The latest dialog's title is checked before its button is pressed, so answering the
        // wrong prompt fails.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click queued, so the reply can arrive.
        ConsolePage.idle();
    }

    /** The switch's entry in the last state the app pushed to the page. */
    private Map<String, Object> pushed(String ability) {
        List<String> in = page.port.getReceivedMessages();
        // Walks from the newest message back, so the most recent state wins; the entry is
        // result.switches.<ability>.
        for (int i = in.size() - 1; i >= 0; i--) {
            Map<String, Object> m = Json.parseObject(in.get(i));
            if ("state".equals(m.get("event"))) return Json.obj(Json.obj(Json.obj(m, "result"), "switches"), ability);
        }
        throw new AssertionError("no state pushed");
    }

    private static String message(Map<String, Object> reply) {
        return (String) ConsolePage.result(reply, "message");
    }

    private Intent opened() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test public void switchAsksFirstThenOpensTheSettingsAndroidNeeds() {
        // Answering Not now gives "not_done" and leaves the switch not wanted.
        long id = post("switch.set", "name", "notifications", "on", true);
        answer("Turn on Notifications?", false);
        assertEquals("not_done", ConsolePage.errorCode(reply(id)));
        assertEquals(false, pushed("notifications").get("wanted"));

        id = post("switch.set", "name", "notifications", "on", true);
        answer("Turn on Notifications?", true);
        Map<String, Object> r = reply(id);
        // After Turn on, the switch is wanted but neither granted nor on until Android grants it
        // in the screen that opened.
        assertEquals("Allow Notifications for this app in the screen that opened.", message(r));
        assertTrue(Access.settingsPage(app, "notifications").filterEquals(opened()));
        assertEquals(Json.map("label", "Notifications", "wanted", true, "granted", false, "on", false),
                Json.obj(Json.obj(Json.obj(r, "result"), "state"), "switches").get("notifications"));
        assertEquals(true, pushed("notifications").get("wanted"));

        // A microphone switch with the microphone allowed goes on through Listening Mode's screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        id = post("switch.set", "name", "clipboard", "on", true);
        answer("Turn on Clipboard?", true);
        assertEquals("Clipboard works with Listening Mode: turn it on in the screen that opened.", message(reply(id)));
        assertEquals(ListeningActivity.class.getName(), opened().getComponent().getClassName());
        id = post("switch.set", "name", "ambient", "on", true);
        answer("Turn on Listening Mode?", true);
        assertEquals("Turn Listening Mode on in the screen that opened.", message(reply(id)));
        assertEquals(ListeningActivity.class.getName(), opened().getComponent().getClassName());

        // Off needs no prompt; a switch the panel does not know, or an "on" that is not a boolean, is refused.
        assertEquals("Notifications is off.", message(page.call("switch.set", "name", "notifications", "on", false)));
        assertFalse(Store.wanted(app, "notifications"));
        // "camera" is unknown to the panel, and the string "true" is not a boolean, so both are
        // "bad_params".
        assertEquals("bad_params", ConsolePage.errorCode(page.call("switch.set", "name", "camera", "on", true)));
        assertEquals("bad_params", ConsolePage.errorCode(page.call("switch.set", "name", "files", "on", "true")));
    }

    @Test public void fullControlSkipsThePromptAndAndroidsAnswerReachesTheSwitch() {
        // Declining the Full Control prompt leaves it off in Store.
        long id = post("full_control.set", "on", true);
        answer("Turn on Full Control?", false);
        assertEquals("not_done", ConsolePage.errorCode(reply(id)));
        assertFalse(Store.fullControl(app));
        id = post("full_control.set", "on", true);
        answer("Turn on Full Control?", true);
        assertEquals("Full Control is on.", message(reply(id)));

        // No prompt now: Android's permission dialog comes straight away, answered through MainActivity.
        MainActivity main = page.shell.get();
        // The dialog count before and after shows that no prompt of the panel's own was shown.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        id = post("switch.set", "name", "messages", "on", true);
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // The messages switch asks for these three permissions, in this order.
        assertEquals(List.of(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                Manifest.permission.READ_CONTACTS), List.of(asked));
        shadowOf(app).grantPermissions(asked);
        // The grant reaches the panel through MainActivity with SwitchFlow.REQ; 0 is
        // PERMISSION_GRANTED for each of the three, and only then does the reply come.
        main.onRequestPermissionsResult(SwitchFlow.REQ, asked, new int[] { 0, 0, 0 });
        assertEquals("Text messages is on.", message(reply(id)));
        assertEquals(true, pushed("messages").get("on"));

        assertEquals("Full Control is off.", message(page.call("full_control.set", "on", false)));
        assertFalse(Store.fullControl(app));
    }

    @Test public void permissionOpenShowsEachPlatformScreen() {
        assertEquals("opened", message(page.call("permission.open", "name", "screen")));
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, opened().getAction());
        page.call("permission.open", "name", "battery");
        Intent battery = opened();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The battery request carries the app's own package as a package: URI.
        assertEquals("package:com.pelvilio.phone", battery.getDataString());

        // The microphone is asked of Android first; its answer reaches the page's state.
        MainActivity main = page.shell.get();
        page.call("permission.open", "name", "microphone");
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked));
        shadowOf(app).grantPermissions(asked);
        // Counts the messages seen so far, so only those that arrive after the result are
        // searched.
        int seen = page.port.getReceivedMessages().size();
        main.onRequestPermissionsResult(SwitchFlow.REQ, asked, new int[] { 0 });
        ConsolePage.idle();
        // Some later state event must show the microphone as granted.
        assertTrue(page.port.getReceivedMessages().subList(seen, page.port.getReceivedMessages().size())
                .stream().anyMatch(s -> s.contains("\"event\":\"state\"") && s.contains("\"microphone\":true")));
        // "wifi" is not a screen the panel knows.
        assertEquals("bad_params", ConsolePage.errorCode(page.call("permission.open", "name", "wifi")));
    }

    @Test public void pairsAndUnlinksFromThePage() {
        svc.addCode("K7QM2XRD", "ann@example.org");
        // A code the panel rejects is "bad_code" before any lookup; a code the service does not
        // know gives "not_done" with the service's message.
        assertEquals("bad_code", ConsolePage.errorCode(page.call("link.pair", "code", "K7QM-2XR0")));
        Map<String, Object> wrong = page.call("link.pair", "code", "WRZK-4728");
        assertEquals("not_done", ConsolePage.errorCode(wrong));
        assertEquals("That code is not valid or was used already.", Json.str(Json.obj(wrong, "error"), "message", ""));

        // The added code written in lower case and with a space still pairs, so case and
        // separators are evened out before the code is checked.
        Map<String, Object> r = page.call("link.pair", "code", "k7qm 2xrd");
        assertEquals("Linked to ann@example.org.", message(r));
        // keep cuts the link state down to two keys, so other fields do not affect the comparison.
        assertEquals(Json.map("linked", true, "account", "ann@example.org"), keep(Json.obj(Json.obj(
                Json.obj(r, "result"), "state"), "link"), "linked", "account"));
        // Pairing starts LinkService, and the service side now lists the device as linked.
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String dev = Store.deviceId(app);
        assertTrue(svc.linked(dev));

        assertEquals("Unlinked.", message(page.call("link.unlink")));
        assertFalse(svc.linked(dev));
        assertFalse(Store.linked(app));
        // Unlinking removes the link on both sides and stops LinkService.
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With the service out of reach the phone still forgets the link, and says so.
        svc.addCode("PQ7M2XRD", "ann@example.org");
        ConsolePage.result(page.call("link.pair", "code", "PQ7M-2XRD"), "message");
        // With the service stopped, unlink still clears the phone's own link and says the service
        // was out of reach.
        svc.stop();
        assertEquals("Unlinked on this phone; the phone service could not be reached.", message(page.call("link.unlink")));
        assertFalse(Store.linked(app));
    }

    /**
     * Copies just the named keys; a key missing from m is kept with a null value.
     */
    private static Map<String, Object> keep(Map<String, Object> m, String... keys) {
        Map<String, Object> out = Json.map();
        for (String k : keys) out.put(k, m.get(k));
        return out;
    }
}
