package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.LogBook;
import com.pelvilio.phone.standin.PhoneServiceStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTileService;
import org.robolectric.shadows.ShadowToast;

/** The phone link against the phone service stand-in: pairing, polling, requests, link off and on, Stop, unlink. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { PhoneLinkTest.OnePartSms.class, PhoneLinkTest.QuickSettings.class })
public class PhoneLinkTest {
    /** Robolectric's SMS stack cannot split a text; this one sends it as one part. */
    @Implements(SmsManager.class)
    public static class OnePartSms extends ShadowSmsManager {
        @Implementation protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(List.of(text));
        }
    }

    /** The system side of a Quick Settings tile: it starts the activity the tile hands it. */
    @Implements(TileService.class)
    public static class QuickSettings extends ShadowTileService {
        @Implementation protected void startActivityAndCollapse(PendingIntent pi) throws Exception {
            pi.send();
        }
    }

    private PhoneServiceStandIn svc;
    private Application app;
    private ServiceController<LinkService> link;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        svc = new PhoneServiceStandIn(0);
        Store.setBase(app, svc.base());
    }

    @After public void tearDown() {
        if (link != null) link.destroy();
        Store.forget(app);
        svc.stop();
    }

    /** Waits, running the main looper, until the value is there (non-null and not false). */
    static <T> T await(Supplier<T> s) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = s.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View find(View v, String text) {
        if (v instanceof TextView t && (text.contentEquals(t.getText())
                || (t instanceof EditText e && e.getHint() != null && text.contentEquals(e.getHint())))) return v;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Types the code into the Phone link screen and presses Link; returns the toast. */
    private String pairOnScreen(Activity a, String code) {
        View root = a.getWindow().getDecorView();
        ((EditText) find(root, "Code from the Console, like K7QM-2XRD")).setText(code);
        ShadowToast.reset();
        find(root, "Link this phone").performClick();
        return await(ShadowToast::getTextOfLatestToast);
    }

    /** Pairs through the Phone link screen and starts the service it asked for; returns the device id. */
    private String linkUp() {
        svc.addCode("K7QM2XRD", "ann@example.org");
        Activity a = Robolectric.buildActivity(PhoneLinkActivity.class).setup().get();
        assertEquals("Linked to ann@example.org.", pairOnScreen(a, "k7qm-2xrd"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), start.getComponent().getClassName());
        link = Robolectric.buildService(LinkService.class, start).create().startCommand(0, 1);
        String dev = Store.deviceId(app);
        await(() -> svc.polls(dev) > 0);
        return dev;
    }

    private Map<String, Object> ask(String dev, String tool, Map<String, Object> args) {
        String id = svc.queue(dev, tool, args);
        return await(() -> svc.result(id));
    }

    private Notification note() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(StatusNotification.ID);
    }

    @Test public void pairsWithACodeOnTheLinkScreenAndRefusesAWrongOne() {
        svc.addCode("K7QM2XRD", "ann@example.org");
        Activity a = Robolectric.buildActivity(PhoneLinkActivity.class).setup().get();
        assertEquals("Codes have 8 letters and numbers, like K7QM-2XRD.", pairOnScreen(a, "K7QM-2XR0"));
        assertEquals("That code is not valid or was used already.", pairOnScreen(a, "WRZK-4728"));
        assertFalse(Store.linked(app));
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals("Linked to ann@example.org.", pairOnScreen(a, "k7qm 2xrd"));
        assertTrue(Store.linked(app));
        assertTrue(svc.linked(Store.deviceId(app)));
        assertNotNull(shadowOf(app).getNextStartedService());
        assertTrue(find(a.getWindow().getDecorView(), "Unlink").isShown());
        // The code is good once.
        Store.forget(app);
        assertEquals("That code is not valid or was used already.", pairOnScreen(a, "K7QM2XRD"));
    }

    @Test public void pollsWithItsNotificationUpAndTheSwitchesInItsState() {
        String dev = linkUp();
        assertTrue(LinkService.isOn());
        Notification n = note();
        assertEquals("Phone link on \u00b7 Listening off", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Phone link off", n.actions[0].title.toString());
        Map<String, Object> state = await(() -> svc.lastState(dev));
        assertEquals(false, Json.obj(state, "abilities").get("record"));
        assertEquals(dev, state.get("device_id"));
        await(() -> "Connected.".equals(Store.status));

        // The service gone: the link backs off and says so.
        svc.stop();
        await(() -> Store.status.equals("No connection to the phone service. Trying again in 2 s."));
    }

    @Test public void listenOnActionStartsTheListener() {
        Activity a = Robolectric.buildActivity(NotifActionActivity.class,
                new Intent(NotifActionActivity.LISTEN_ON)).setup().get();
        assertEquals(HubService.ACT_START, shadowOf(app).getNextStartedService().getAction());
        assertTrue(a.isFinishing());
    }

    @Test public void runsEachRequestBehindItsSwitch() throws Exception {
        String dev = linkUp();
        // Every switch is off: each tool is refused with its reason, and logged.
        Map<String, Object> r = ask(dev, "open", Json.map("do", "open_url", "url", "https://example.org/x"));
        assertEquals(false, r.get("ok"));
        assertEquals("off", r.get("error"));
        assertEquals("Screen control is off on this phone. The owner can turn it on in the app.", r.get("message"));
        assertEquals("unsupported", ask(dev, "teleport", Json.map()).get("error"));

        // open needs Screen control: wanted and the accessibility service enabled.
        Store.setWanted(app, "screen", true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.pelvilio.phone/com.pelvilio.phone.ScreenService");
        r = ask(dev, "open", Json.map("do", "open_url", "url", "https://example.org/x"));
        assertEquals(true, Json.obj(r, "result").get("done"));
        assertEquals("https://example.org/x", shadowOf(app).getNextStartedActivity().getDataString());

        // act and a run ending in a key step: the answer names the key pressed and is sent.
        ServiceController<ScreenService> screen = Robolectric.buildService(ScreenService.class).create();
        screen.get().onServiceConnected();
        r = ask(dev, "act", Json.map("do", "key", "key", "back"));
        assertEquals(true, r.get("ok"));
        assertEquals("back", Json.str((Map<?, ?>) ((List<?>) Json.obj(r, "result").get("steps")).get(0), "pressed", ""));
        r = ask(dev, "run", Json.map("steps", List.of(Json.map("do", "pause", "ms", 0), Json.map("do", "key", "key", "home"))));
        assertEquals(true, r.get("ok"));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
                shadowOf(screen.get()).getGlobalActionsPerformed());
        screen.destroy();

        // clipboard_set: wanted, but Listening Mode is not on, so it is refused with that reason.
        Store.setWanted(app, "clipboard", true);
        r = ask(dev, "clipboard_set", Json.map("text", "secret note"));
        assertEquals("Clipboard is on, but the phone has not allowed it yet.", r.get("message"));
        LogBook.Entry last = Store.log(app).newestFirst().get(0);
        assertEquals("clipboard_set \u00b7 text not shown", last.what);
        assertEquals("off", last.refused);

        // record: the owner is asked, says no, and the assistant hears why.
        Store.setWanted(app, "record", true);
        String rec = svc.queue(dev, "record", Json.map("seconds", 5));
        await(Recorder::waitingForConsent);
        Recorder.consented(false, 0, null);
        r = await(() -> svc.result(rec));
        assertEquals("denied", r.get("error"));
        assertEquals("record \u00b7 5 s", Store.log(app).newestFirst().get(0).what);

        // The Phone link screen lists what was asked, newest first, with each refusal.
        String rows = shown(Robolectric.buildActivity(PhoneLinkActivity.class).setup().get().getWindow().getDecorView());
        int record = rows.indexOf(" \u00b7 record \u00b7 5 s \u00b7 refused: denied\n");
        assertTrue(rows, record > 0 && record < rows.indexOf(" \u00b7 clipboard_set \u00b7 text not shown \u00b7 refused: off\n"));
    }

    @Test public void filesNotificationsAndClipboardAnswerWithTheirSwitchOn() throws Exception {
        String dev = linkUp();
        java.io.File shared = org.robolectric.shadows.ShadowEnvironment.addExternalDir("shared");
        new java.io.File(shared, "Documents").mkdirs();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(shared.toPath());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        assertEquals("off", ask(dev, "files_list", Json.map()).get("error"));
        Store.setWanted(app, "files", true);
        List<?> entries = (List<?>) Json.obj(ask(dev, "files_list", Json.map()), "result").get("entries");
        assertEquals("Documents", Json.str((Map<?, ?>) entries.get(0), "name", ""));

        assertEquals("off", ask(dev, "notifications", Json.map()).get("error"));
        Store.setWanted(app, "notifications", true);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationListenerAccessGranted(
                new android.content.ComponentName(app, NotifListener.class), true);
        assertEquals(true, ask(dev, "notifications", Json.map()).get("ok"));

        // Clipboard rides on Listening Mode: accepted, on, and the microphone allowed.
        AmbientTap.prefs(app).edit().putInt("accepted_disclosure", 1).putBoolean("on", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Store.setWanted(app, "clipboard", true);
        assertEquals(true, ask(dev, "clipboard_set", Json.map("text", "milk")).get("ok"));
        assertEquals("milk", app.getSystemService(android.content.ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void textsAndContactsGoThroughTheMessagesSwitch() {
        String dev = linkUp();
        assertEquals("off", ask(dev, "text_send", Json.map("to", "+15551234567", "text", "hi")).get("error"));

        // Messages goes on through the switch: a prompt, then Android's permission dialog, which
        // says no the first time; once the permissions are held, it is on.
        Activity a = Robolectric.buildActivity(PhoneLinkActivity.class).setup().get();
        Switch messages = (Switch) find(a.getWindow().getDecorView(), "Text messages");
        for (int round = 0; round < 2; round++) {
            messages.setChecked(true);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (round == 1) break;
            String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
            assertEquals(List.of(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                    Manifest.permission.READ_CONTACTS), List.of(asked));
            a.onRequestPermissionsResult(SwitchFlow.REQ, asked, new int[] { -1, -1, -1 });
            assertEquals("Android did not allow it, so Text messages stays off.", ShadowToast.getTextOfLatestToast());
            assertFalse(messages.isChecked());
            shadowOf(app).grantPermissions(asked);
        }
        assertEquals("Text messages is on.", ShadowToast.getTextOfLatestToast());
        assertTrue(messages.isChecked());

        // text_send: the sent and delivered reports come back through the SMS receivers.
        String id = svc.queue(dev, "text_send", Json.map("to", "+15551234567", "text", "hi"));
        ShadowSmsManager.TextSmsParams sms = await(() ->
                shadowOf(app.getSystemService(SmsManager.class)).getLastSentTextMessageParams());
        assertEquals("+15551234567", sms.getDestinationAddress());
        for (PendingIntent pi : new PendingIntent[] { sms.getSentIntent(), sms.getDeliveryIntent() }) {
            app.sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null, Activity.RESULT_OK, null, null);
        }
        Map<String, Object> sent = Json.obj(await(() -> svc.result(id)), "result");
        assertEquals("ok", sent.get("sent"));
        assertEquals("ok", sent.get("delivered"));

        assertEquals(false, Json.obj(ask(dev, "contact_lookup", Json.map("name", "Nobody")), "result").get("found"));
    }

    @Test public void linkGoesOffAndOnFromTheNotification() {
        String dev = linkUp();
        Intent off = shadowOf(note().actions[0].actionIntent).getSavedIntent();
        link.withIntent(off).startCommand(0, 2);
        assertFalse(LinkService.isOn());
        assertTrue(Store.linkOff(app));
        assertNull(note());

        Notification n = StatusNotification.build(app);
        assertEquals("Phone link on", n.actions[0].title.toString());
        int before = svc.polls(dev);
        link.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertTrue(LinkService.isOn());
        assertFalse(Store.linkOff(app));
        await(() -> svc.polls(dev) > before);

        // Off again, with no notification to turn it on: the Phone link screen does it.
        link.withIntent(off).startCommand(0, 4);
        Activity a = Robolectric.buildActivity(PhoneLinkActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertNotNull(find(root, "Linked to ann@example.org. Phone link is off."));
        find(root, "Phone link on").performClick();
        Intent on = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.LINK_ON, on.getAction());
        int again = svc.polls(dev);
        link.withIntent(on).startCommand(0, 5);
        await(() -> svc.polls(dev) > again);
        assertFalse(find(root, "Phone link on").isShown());
    }

    /** Every text the view and those inside it show, a line each. */
    private static String shown(View v) {
        if (v instanceof TextView t) return t.getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) out.append(shown(g.getChildAt(i)));
        return out.toString();
    }

    @Test public void stopEndsScreenAccessAndUnlinkForgetsThePhone() {
        String dev = linkUp();
        Store.setWanted(app, "screen", true);
        app.sendBroadcast(new Intent(app, StopReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Store.wanted(app, "screen"));
        assertEquals("off", ask(dev, "act", Json.map("do", "tap")).get("error"));

        // The service forgetting the phone: the next poll's 401 unlinks it here too.
        svc.forget(dev);
        await(() -> !Store.linked(app));
        assertEquals("This phone was unlinked.", await(() -> Store.status.isEmpty() ? null : Store.status));
        assertFalse(LinkService.isOn());

        // Unlinking from the screen tells the service and forgets the link here.
        String again = linkUp();
        Activity a = Robolectric.buildActivity(PhoneLinkActivity.class).setup().get();
        find(a.getWindow().getDecorView(), "Unlink").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowToast.reset();
        assertEquals("Unlinked.", await(ShadowToast::getTextOfLatestToast));
        assertFalse(Store.linked(app));
        assertFalse(svc.linked(again));
        assertEquals(LinkService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void clipboardTileSendsTheClipToTheService() {
        linkUp();
        ClipTileService tile = Robolectric.buildService(ClipTileService.class).create().get();
        ShadowToast.reset();
        tile.onClick();
        assertEquals("Turn on Clipboard in Augmentation AI first.", ShadowToast.getTextOfLatestToast());

        Store.setWanted(app, "clipboard", true);
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("x", "milk and eggs"));
        tile.onClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ClipFloatingActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<ClipFloatingActivity> c = Robolectric.buildActivity(ClipFloatingActivity.class, open).setup();
        ShadowToast.reset();
        c.windowFocusChanged(true);
        assertEquals("Sent to your assistants.", await(ShadowToast::getTextOfLatestToast));
        assertEquals(1, svc.clips().size());
        assertTrue(c.get().isFinishing());
        assertEquals("clipboard sent \u00b7 tile", Store.log(app).newestFirst().get(0).what);
    }

    @Test public void assistSheetAsksTheServiceAndShowsTheReply() {
        linkUp();
        Activity a = Robolectric.buildActivity(AssistActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        ((EditText) find(root, "Ask anything\u2026")).setText("what is on today");
        find(root, "Send").performClick();
        await(() -> find(root, "You asked: what is on today."));
        assertEquals(List.of("what is on today"), svc.asked());
    }
}
