package com.pelvilio.phone;

import static com.pelvilio.phone.ConsolePage.await;
import static com.pelvilio.phone.ConsolePage.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.Wire;
import com.pelvilio.phone.standin.PhoneServiceStandIn;

import java.util.ArrayList;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** The voice assistant sheet, opened as Android and the hub open it, against the phone service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsolePage.Page.class)
public class AssistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneServiceStandIn svc;

    @Before public void setUp() throws Exception {
        svc = new PhoneServiceStandIn(0);
        Store.setBase(app, svc.base());
        // Makes the shadow recognizer report on-device recognition as available.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    }

    @After public void tearDown() {
        // Each sheet is taken through pause, stop and destroy, so no sheet is left running into
        // the next test.
        for (ActivityController<AssistActivity> c : sheets) c.pause().stop().destroy();
        svc.stop();
    }

    /**
     * Controllers of every sheet opened, kept so tearDown can wind each one down.
     */
    private final List<ActivityController<AssistActivity>> sheets = new ArrayList<>();

    private Activity sheet(Intent i) {
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        sheets.add(Robolectric.buildActivity(AssistActivity.class, i).setup());
        return sheets.get(sheets.size() - 1).get();
    }

    /** Pairs with the stand-in as the link does and keeps the link. */
    private void link() throws Exception {
        svc.addCode("K7QM2XRD", "ann@example.org");
        // Pairs over the wire directly, not through the page, then stores the returned token and
        // device id, falling back to empty strings when the reply lacks them.
        Map<String, Object> r = new Wire(svc.base(), null).pair("K7QM2XRD", Json.map());
        Store.saveLink(app, Json.str(r, "token", ""), Json.str(r, "device_id", ""), "ann@example.org", 25);
    }

    /** The intent the assist gesture sends, resolved through the manifest. */
    private Intent assist() {
        Intent i = new Intent(Intent.ACTION_ASSIST).setPackage(app.getPackageName());
        // Resolving through the manifest checks that the sheet is the app's handler for the assist
        // action.
        ResolveInfo ri = app.getPackageManager().resolveActivity(i, 0);
        return i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /**
     * Gives null when no shown TextView carries this text, which is how the awaits below poll for
     * a status line.
     */
    private static TextView text(Activity a, String s) {
        return find(a.getWindow().getDecorView(), TextView.class, s);
    }

    /** The recognizer listening now, once the sheet has made a new one. */
    private static SpeechRecognizer listening(SpeechRecognizer before) {
        // Passing the recognizer already seen makes this wait for the sheet's next one; passing
        // null waits for the first.
        await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before);
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static void say(SpeechRecognizer sr, String... heard) {
        Bundle b = new Bundle();
        // Delivered as recognition results, with the first alternative first.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(heard)));
        shadowOf(sr).triggerOnResults(b);
    }

    @Test public void assistGestureHearsAQuestionShowsAndSpeaksTheReply() throws Exception {
        link();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity a = sheet(assist());
        SpeechRecognizer sr = listening(null);
        // The sheet holds the native microphone while it is open.
        assertTrue(HubService.nativeMic.assistantOpen());
        say(sr, "what is on today");
        await(() -> text(a, "You asked: what is on today.") != null);
        assertEquals(List.of("what is on today"), svc.asked());
        // The reply came before Android's voice was up: it waits, then is spoken.
        await(() -> text(a, "Speaking \u00b7 tap mic to interrupt") != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> "You asked: what is on today.".equals(shadowOf(tts).getLastSpokenText()));
        // Once the reply is spoken the sheet listens for the next question.
        listening(sr);
    }

    @Test public void hubWakeThroughTheSessionCarriesItsLabelAndThreadOnlyWithTheInternalToken() throws Exception {
        link();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The hub is listening and hears "Sam": it yields the mic for the call.
        VoiceHub.saveTable(app, Hub.normalize(Json.map("enabled", true, "entries",
                List.of(Json.map("id", "sam", "phrase", "Sam", "route", "local", "threadId", "thr_ab12")))));
        // The hub runs as a started service and must be listening before the hit.
        ServiceController<HubService> hub = Robolectric.buildService(HubService.class,
                new Intent(HubService.ACT_START)).create().startCommand(0, 1);
        await(() -> HubService.listening);
        // onHit is private, so it is called by reflection with the entry's id, as a wake hit would
        // be.
        ReflectionHelpers.callInstanceMethod(hub.get(), "onHit", ReflectionHelpers.ClassParameter.from(String.class, "sam"));
        assertEquals("In a call", HubService.status);
        // Drops the activity the hit started, so the next read sees only what the session opens.
        shadowOf(app).getNextStartedActivity();
        // The hub's wake hit, shown through the voice interaction session as HubService shows it.
        Bundle wake = new Bundle();
        wake.putString(AssistActivity.EXTRA_THREAD, "thr_ab12");
        // The padded label checks that the sheet trims the label before showing it.
        wake.putString(AssistActivity.EXTRA_LABEL, "  Sam  ");
        wake.putBoolean(AssistActivity.EXTRA_FROM_HUB, true);
        // With the app's own internal token the sheet takes the label and thread; the stale token
        // later gets neither.
        wake.putString(VoiceHub.EXTRA_INTERNAL_TOKEN, VoiceHub.internalToken());
        // onNewSession(null) builds a session with no system voice interaction behind it.
        VoiceInteractionSession session = Robolectric.buildService(PhoneVoiceInteractionSessionService.class)
                .create().get().onNewSession(null);
        try {
            session.onShow(wake, 0);
        } catch (IllegalStateException noSystem) {
            // With no system behind the session, its own finish() refuses after the sheet is opened.
        }
        // The session opened the sheet as an activity, and that intent is opened here.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), open.getComponent().getClassName());
        Activity a = sheet(open);
        assertTrue(text(a, "Sam") != null);
        await(() -> text(a, "Sam \u00b7 Listening\u2026") != null);
        // Opening the sheet for a thread records it as the last thread.
        assertEquals("thr_ab12", VoiceHub.lastThread(app));
        // Console opens the wake's thread and closes the sheet, which gives the microphone back so
        // the hub listens again.
        find(a.getWindow().getDecorView(), Button.class, "Console").performClick();
        assertEquals("https://console.vendor.example/threads/thr_ab12",
                shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(a.isFinishing());
        assertFalse("the sheet let the microphone go", HubService.nativeMic.assistantOpen());
        await(() -> HubService.listening);

        // The same extras with a stale token are not the app's own: no label, no thread.
        wake.putString(VoiceHub.EXTRA_INTERNAL_TOKEN, "stale");
        // With the stale token the sheet falls back to its default title, and Console starts an
        // intent with no thread in its data.
        Activity b = sheet(new Intent(app, AssistActivity.class).putExtras(wake));
        assertTrue(text(b, "Voice Companion") != null);
        find(b.getWindow().getDecorView(), Button.class, "Console").performClick();
        assertNull(shadowOf(app).getNextStartedActivity().getData());
        hub.destroy();
    }

    @Test public void dotGrantedByTheServiceTakesTheDotWakesQuestion() throws Exception {
        // Paired from the page; the service grants Dot in the link's poll replies.
        svc.addCode("K7QM2XRD", "ann@example.org");
        svc.dot(true);
        ConsolePage page = new ConsolePage(new Intent(app, MainActivity.class));
        ConsolePage.result(page.call("link.pair", "code", "K7QM2XRD"), "message");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LinkService.class.getName(), started.getComponent().getClassName());
        // Started by hand from the recorded intent; its polling sets the grant that is awaited
        // next.
        ServiceController<LinkService> link = Robolectric.buildService(LinkService.class, started).create().startCommand(0, 1);
        await(() -> Store.dotGranted(app));
        // With the grant in place, the page can switch the dot wake on.
        assertEquals(true, ConsolePage.result(page.call("hub.dot", "on", true), "dot_enabled"));
        // After the page closes, the loop below drains every activity started so far, so the next
        // one read is the sheet opened by the dot hit.
        page.close();

        // The Dot wake, routed by the hub, opens the sheet in Dot mode (what the launch opened is passed over).
        while (shadowOf(app).getNextStartedActivity() != null) { }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A new hub instance, created but not started, is enough to route the dot hit.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(HubService.class).create().get(), "onHit",
                ReflectionHelpers.ClassParameter.from(String.class, "dot"));
        Activity a = sheet(shadowOf(app).getNextStartedActivity());
        say(listening(null), "what is on today");
        await(() -> text(a, "You asked: what is on today.") != null);
        assertEquals(List.of("what is on today"), svc.askedDot());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        await(() -> "You asked: what is on today.".equals(shadowOf(tts).getLastSpokenText()));
        link.destroy();
    }

    @Test public void unlinkedSheetOffersThePhoneLink() {
        // No link is stored in this test, so the sheet shows it is unlinked and never takes the
        // microphone.
        Activity a = sheet(assist());
        assertTrue(text(a, "Not linked") != null);
        assertFalse(HubService.nativeMic.assistantOpen());
        // The button sends the user to PhoneLinkActivity and closes the sheet.
        find(a.getWindow().getDecorView(), Button.class, "Open Voice Companion").performClick();
        assertEquals(PhoneLinkActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test public void sheetSaysWhatWentWrong() throws Exception {
        link();
        Activity a = sheet(assist());
        View root = a.getWindow().getDecorView();
        // The microphone refused.
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked));
        a.onRequestPermissionsResult(101, asked, new int[] { -1 });
        assertTrue(text(a, "Microphone access needed") != null);

        // Allowed, then nothing heard.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission now granted, clicking this button starts listening again, and a
        // blank result counts as nothing heard.
        find(root, Button.class, "\ud83c\udf99").performClick();
        say(listening(null), " ");
        assertTrue(text(a, "Didn't catch that \u2014 tap mic") != null);

        // A typed question answered while Android's voice fails to start.
        ask(root, "and tomorrow");
        // Failed init comes after the reply is shown: the sheet reports that playback is
        // unavailable but keeps the answer on screen.
        await(() -> text(a, "Speaking \u00b7 tap mic to interrupt") != null);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        await(() -> text(a, "Voice playback unavailable") != null);
        assertTrue(text(a, "You asked: and tomorrow.") != null);

        // The phone service gone.
        svc.stop();
        ask(root, "still there");
        await(() -> text(a, "Connection issue \u2014 tap mic to retry") != null);
    }

    private static void ask(View root, String q) {
        // The question box and the Send button are each found by the text given.
        find(root, EditText.class, "Ask anything\u2026").setText(q);
        find(root, Button.class, "Send").performClick();
    }
}
