package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Base64;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.Wire;
import com.pelvilio.phone.standin.PhoneServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app's entries from the system: record consent, approvals, boot, and the status notification's actions. */
@RunWith(RobolectricTestRunner.class)
public class SystemEntriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneServiceStandIn svc;
    private ServiceController<LinkService> link;

    @Before public void setUp() throws Exception {
        svc = new PhoneServiceStandIn(0);
        Store.setBase(app, svc.base());
    }

    @After public void tearDown() {
        if (link != null) link.destroy();
        Store.forget(app);
        svc.stop();
        StatusNotification.needsTap = "";
        ShadowAudioRecord.clearSource();
    }

    /** A link made before this start: paired with the stand-in and saved; returns the device id. */
    private String linked() throws Exception {
        svc.addCode("K7QM2XRD", "ann@example.org");
        Map<String, Object> r = new Wire(svc.base(), null).pair("K7QM2XRD", Json.map());
        Store.saveLink(app, Json.str(r, "token", ""), Json.str(r, "device_id", ""), "ann@example.org", 25);
        return Json.str(r, "device_id", "");
    }

    /** Runs the link service from the intent the app started it with. */
    private void runLink(String dev) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), start.getComponent().getClassName());
        link = Robolectric.buildService(LinkService.class, start).create().startCommand(0, 1);
        PhoneLinkTest.await(() -> svc.polls(dev) > 0);
    }

    private Notification note(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The status notification's action with that title, once the notification shows it. */
    private PendingIntent action(String title) {
        return PhoneLinkTest.await(() -> action(note(StatusNotification.ID), title));
    }

    private static PendingIntent action(Notification n, String title) {
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        return null;
    }

    /** The consent screen the record request opened (Android's own prompts it raised are passed over). */
    private Intent consentOpened() {
        return PhoneLinkTest.await(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(RecordConsentActivity.class.getName())) return i;
            return null;
        });
    }

    @Test public void recordAsksTheOwnerThroughTheConsentScreen() throws Exception {
        String dev = linked();
        LinkService.start(app);
        runLink(dev);
        Store.setWanted(app, "record", true);

        // The owner says no in Android's screen-capture prompt.
        String no = svc.queue(dev, "record", Json.map("seconds", 5));
        Intent open = consentOpened();
        assertEquals("Record your screen for 5 seconds?",
                note(Recorder.NID_ASK).extras.getString(Notification.EXTRA_TITLE));
        Activity consent = Robolectric.buildActivity(RecordConsentActivity.class, open).setup().get();
        Intent capture = shadowOf(consent).getNextStartedActivityForResult().intent;
        assertTrue(capture.filterEquals(app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent()));
        shadowOf(consent).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(consent.isFinishing());
        Map<String, Object> r = PhoneLinkTest.await(() -> svc.result(no));
        assertEquals("denied", r.get("error"));
        assertEquals("The owner said no to the screen recording, so nothing was recorded.", r.get("message"));
        assertNull(note(Recorder.NID_ASK));

        // The owner allows it: the recording service starts for that request.
        String yes = svc.queue(dev, "record", Json.map("seconds", 5));
        open = consentOpened();
        consent = Robolectric.buildActivity(RecordConsentActivity.class, open).setup().get();
        capture = shadowOf(consent).getNextStartedActivityForResult().intent;
        shadowOf(consent).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Intent rec = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), rec.getComponent().getClassName());
        Robolectric.buildService(RecordService.class, rec).create().startCommand(0, 1);
        r = PhoneLinkTest.await(() -> svc.result(yes));
        // Robolectric hands over no MediaProjection, so the request ends here, told why.
        assertEquals("Android did not hand over the screen for recording.", r.get("message"));

        // A stale tap on the notice: nothing waits, so the screen closes without asking.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        consent = Robolectric.buildActivity(RecordConsentActivity.class, open).setup().get();
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static String b64url(Map<String, Object> m) {
        return Base64.encodeToString(Json.bytes(m), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** Starts the approval screen with one extra; returns what it told the owner as it closed. */
    private String approve(String extra, String value) {
        ShadowToast.reset();
        Intent i = new Intent(app, ApproveActivity.class);
        if (extra != null) i.putExtra(extra, value);
        ActivityController<ApproveActivity> c = Robolectric.buildActivity(ApproveActivity.class, i).setup();
        assertTrue(c.get().isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }

    private static String request(String id, String cb, long exp) {
        byte[] msg = Json.bytes(Json.map("id", id, "action", "sudo", "bot", "deploy", "details", "apt upgrade",
                "user", "ci", "target", "root", "host", "box", "exp", exp));
        return b64url(Json.map("id", id, "cb", cb, "msg", Base64.encodeToString(msg, Base64.NO_WRAP)));
    }

    @Test public void approvalsCheckTheRequestBeforeAnyFingerprint() {
        String cb = "http://127.0.0.1:9";
        long live = System.currentTimeMillis() / 1000 + 120;
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        assertEquals("Set up a fingerprint on this phone first.", approve("aug_req", request("r1", cb, live)));
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            assertEquals("This phone's Android is too old for fingerprint approvals.", approve("aug_req", request("r1", cb, live)));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        assertNull(approve(null, null));
        assertEquals("That approval request was not valid.", approve("aug_req", "not base64 json"));
        assertEquals("Enrol request not valid.", approve("aug_enroll", b64url(Json.map("code", "c1", "cb", "http://10.0.0.5:9"))));
        assertEquals("This phone is not set up as an approver.", approve("aug_req", request("r1", cb, live)));

        app.getSharedPreferences("aug_approve", 0).edit().putString("broker", cb).commit();
        assertEquals("Request was not from your paired computer.", approve("aug_req", request("r1", "http://127.0.0.1:8", live)));
        assertEquals("That request already expired.", approve("aug_req", request("r1", cb, live - 600)));
        // A sound request and a sound enrolment reach the keystore, which Robolectric does not have.
        assertEquals("That approval request was not valid.", approve("aug_req", request("r1", cb, live)));
        assertEquals("That approval request was not valid.", approve("aug_enroll", b64url(Json.map("code", "c1", "cb", cb))));
    }

    @Test public void bootRestartsTheLinkAndAsksForATapToListenAgain() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConsolePage.idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(note(StatusNotification.ID));

        String dev = linked();
        AmbientTap.prefs(app).edit().putInt("accepted_disclosure", 1).putBoolean("on", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ConsolePage.idle();
        Notification n = note(StatusNotification.ID);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith("The phone restarted, so wake words are off. Tap to turn them back on."));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        runLink(dev);

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        ConsolePage.idle();
        assertTrue(note(StatusNotification.ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith("The app was updated, so wake words are off. Tap to turn them back on."));
    }

    @Test public void notificationActionsTurnListeningOnPauseResumeAndOff() throws Exception {
        // A quiet microphone, read at about real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return n;
            }
        });
        VoiceHub.saveTable(app, Hub.normalize(Json.map("enabled", true, "entries",
                List.of(Json.map("id", "opus", "phrase", "Opus")))));
        Notification n = StatusNotification.build(app);
        assertEquals("Phone link off \u00b7 Listening off", n.extras.getString(Notification.EXTRA_TITLE));
        action(n, "Listening on").send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(NotifActionActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(NotifActionActivity.class, tap).setup().get().isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<HubService> hub = Robolectric.buildService(HubService.class, start).create().startCommand(0, 1);
        PhoneLinkTest.await(() -> HubService.listening);
        assertTrue(HubService.isOn());

        action("Pause 15 min").send();
        hub.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals("Paused for 15 min", HubService.status);
        long until = HubService.userPausedUntil - System.currentTimeMillis();
        assertTrue(until > 14 * 60_000L && until <= StatusNotification.PAUSE_MS);
        PhoneLinkTest.await(() -> !HubService.listening);
        action("Resume").send();
        assertTrue(note(StatusNotification.ID).extras.getString(Notification.EXTRA_TITLE)
                .startsWith("Phone link off \u00b7 Listening paused until "));
        hub.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(0, HubService.userPausedUntil);
        PhoneLinkTest.await(() -> HubService.listening);
        action("Pause 15 min");

        action("Listening off").send();
        hub.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 4);
        assertEquals("Stopped from the notification.", HubService.status);
        assertFalse(HubService.isOn());
        PhoneLinkTest.await(() -> !HubService.listening);
        hub.destroy();
    }
}
