/*
 * Drives the voice hub end to end through the Console page's bridge calls, the saved table read
 * back through VoiceHub, and the Voice and Assistants screens. Each test opens a fresh ConsolePage
 * and closes it afterwards. Service starts are read from the application's shadow queue by
 * hubIntents(), which empties that queue on every call, so each assertion sees only the actions
 * caused since the previous one. Consent prompts are answered by clicking the latest AlertDialog
 * once the main looper has run.
 */
package com.pelvilio.phone;

import static com.pelvilio.phone.ConsolePage.await;
import static com.pelvilio.phone.ConsolePage.errorCode;
import static com.pelvilio.phone.ConsolePage.find;
import static com.pelvilio.phone.ConsolePage.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebMessage;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The hub from the Console page, the assistants table it is given, and the Voice and Assistants screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsolePage.Page.class)
public class HubFlowTest {
    /**
     * The Robolectric application; its shadow records started services and granted permissions,
     * which the tests check and change.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew for every test by open() and released by close().
     */
    private ConsolePage page;

    @Before public void open() {
        page = new ConsolePage(new Intent(app, MainActivity.class));
        // Empties the queue of services started while the page opened, so a test's first
        // hubIntents() call sees only what the test itself caused.
        hubIntents();
    }

    @After public void close() { page.close(); }

    /** The running spotter's keywords file, or "" before it is written. */
    private static String spotted(Path words) {
        // A read failure gives "", so an await keeps polling until the file exists; trim drops the
        // trailing newline so endsWith checks match the last word.
        try { return Files.readString(words).trim(); } catch (IOException e) { return ""; }
    }

    /** The actions sent to HubService since the last look. */
    private List<String> hubIntents() {
        // getNextStartedService removes each intent as it is read, so intents for other services
        // are taken off the queue and dropped as well.
        List<String> out = new ArrayList<>();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (HubService.class.getName().equals(i.getComponent().getClassName())) out.add(i.getAction());
        return out;
    }

    /** A call that raises the consent prompt: the prompt is answered with the button, then the reply read. */
    private Map<String, Object> prompted(String method, int button, Object... params) {
        // Counts the replies already received, so only messages that arrive after this post are
        // searched for the answer.
        int seen = page.port.getReceivedMessages().size();
        // The request uses the fixed id 900 and the page's nonce; the reply is found by that id.
        page.port.postMessage(new WebMessage(Json.write(Json.map("v", 1L, "id", 900L, "n", page.nonce,
                "method", method, "params", Json.map(params)))));
        // Runs the main looper so the consent dialog exists before its button is clicked.
        ConsolePage.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Object[] reply = new Object[1];
        // Polls until a reply with id 900 arrives; the one-slot array lets the lambda hand the
        // parsed reply out.
        await(() -> {
            for (String s : page.port.getReceivedMessages().subList(seen, page.port.getReceivedMessages().size()))
                if (Json.num(Json.parseObject(s), "id", 0) == 900) reply[0] = Json.parseObject(s);
            return reply[0] != null;
        });
        @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) reply[0];
        return m;
    }

    /**
     * One table row routed to "local" on the given thread.
     */
    private static Map<String, Object> entry(String id, String phrase, String thread) {
        return Json.map("id", id, "phrase", phrase, "route", "local", "threadId", thread);
    }

    @Test public void hubFromThePage() {
        // A fresh page reports the hub as disabled.
        assertEquals(false, result(page.call("hub.state"), "enabled"));
        // A sync saves the table but never turns the listener on.
        Map<String, Object> synced = page.call("hub.sync", "settings",
                Json.map("enabled", true, "entries", List.of(entry("sam", "Sam", "thr_s1"))));
        // Although the synced settings say enabled, the reply still reports false and no service
        // action is sent.
        assertEquals(false, result(synced, "enabled"));
        assertEquals("Sam", VoiceHub.table(app).entries.get(0).phrase);
        assertEquals(List.of(), hubIntents());

        // Turning it on asks first; with the microphone allowed it starts the listener.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO granted and the prompt accepted, the reply reports enabled, the table
        // is saved enabled and exactly one ACT_START is sent.
        assertEquals(true, result(prompted("hub.enable", AlertDialog.BUTTON_POSITIVE, "on", true), "enabled"));
        assertTrue(VoiceHub.table(app).enabled);
        assertEquals(List.of(HubService.ACT_START), hubIntents());
        // Turning off goes through page.call with no prompt to answer, and sends ACT_STOP.
        assertEquals(false, result(page.call("hub.enable", "on", false), "enabled"));
        assertEquals(List.of(HubService.ACT_STOP), hubIntents());

        assertEquals(true, result(page.call("hub.screen_off", "on", true), "screen_off"));
        assertTrue(VoiceHub.screenOff(app));
        // Worked example: "Hey Dot" comes back as spoken "HEY DOT" and as pieces with each word
        // prefixed by U+2581.
        Map<String, Object> enc = page.call("hub.encode", "phrase", "Hey Dot");
        assertEquals("HEY DOT", result(enc, "spoken"));
        assertEquals("\u2581HEY \u2581DOT", result(enc, "pieces"));
    }

    /**
     * With no microphone granted, an accepted prompt returns not_done and a runtime permission
     * request is recorded on the shell activity.
     */
    @Test public void hubRefusesWithoutConsentMicrophoneOrAccount() {
        // No microphone: the prompt accepted, Android is asked and the hub stays off.
        Map<String, Object> r = prompted("hub.enable", AlertDialog.BUTTON_POSITIVE, "on", true);
        assertEquals("not_done", errorCode(r));
        // The request names exactly one permission, RECORD_AUDIO.
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO),
                List.of(shadowOf(page.shell.get()).getLastRequestedPermission().requestedPermissions));
        // hub.test refuses with the same missing-microphone message.
        assertEquals("Allow the microphone first.", Json.str(Json.obj(page.call("hub.test", "on", true), "error"), "message", ""));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Declined.
        r = prompted("hub.enable", AlertDialog.BUTTON_NEGATIVE, "on", true);
        // A declined prompt reports "cancelled", leaves the table disabled and sends no service
        // action.
        assertEquals("cancelled", Json.str(Json.obj(r, "error"), "message", ""));
        assertFalse(VoiceHub.table(app).enabled);
        assertEquals(List.of(), hubIntents());

        // Dot needs a linked account.
        assertEquals("unavailable", errorCode(page.call("hub.dot", "on", true)));

        // A test runs with the hub off, and ends by going back to off.
        result(page.call("hub.test", "on", true), "enabled");
        // The results are read and not compared; the check is the two actions that follow, test
        // then stop, in that order.
        result(page.call("hub.test", "on", false), "enabled");
        assertEquals(List.of(HubService.ACT_TEST, HubService.ACT_STOP), hubIntents());

        // A sync that turns an enabled hub off stops the listener.
        VoiceHub.saveTable(app, Hub.normalize(Json.map("enabled", true)));
        // Only the saved table was enabled and no listener start was queued, yet the sync that
        // disables it still sends ACT_STOP.
        page.call("hub.sync", "settings", Json.map("enabled", false));
        assertEquals(List.of(HubService.ACT_STOP), hubIntents());
    }

    /**
     * One roster item in the page's shape, with thread_id and project_order keys.
     */
    private static Map<String, Object> bot(String kind, String thread, String title, String model, long order) {
        return Json.map("kind", kind, "thread_id", thread, "title", title, "model", model, "project_order", order);
    }

    /** The wake table the listener reads, one "phrase>route:thread" a row. */
    private List<String> phrases() {
        // Disabled rows end in " off"; rows not routed locally show their null thread as "null",
        // as in "Gbot>gbot1:null".
        List<String> out = new ArrayList<>();
        for (Hub.Entry e : VoiceHub.activeTable(app).entries)
            out.add(e.phrase + ">" + e.route + ":" + e.threadId + (e.enabled ? "" : " off"));
        return out;
    }

    @Test public void rosterFromSyncIsTheWakeTableAndItsScreenRenamesAndSwitches() {
        // Worked example of the expected table: project_order 0, 1, 2 gives Sam, then the gbot1
        // kind, whose phrase becomes Gbot with route gbot1 and no thread, then the title "Research
        // · notes" cut to Research. The Helper item, "bad id", the second thr_s1 and the email
        // kind are all left out.
        Map<String, Object> roster = Json.map("assistants", List.of(
                bot("thread", "thr_r1", "Research \u00b7 notes", "claude-opus-4-1", 2),
                bot("gbot1", null, null, null, 1),
                bot("thread", "thr_s1", "Sam", "gpt-4o", 0),
                Json.map("kind", "thread", "thread_id", "thr_h1", "title", "Helper", "parent_thread_id", "thr_r1"),
                bot("thread", "bad id", "Broken", null, 0),
                bot("thread", "thr_s1", "Sam again", null, 0),
                bot("email", null, "Mail", null, 0)));
        // The roster is saved even though the hub stays disabled.
        page.call("hub.sync", "settings", Json.map("enabled", false), "roster", roster);
        // In project-list order, without the sub-agent, the bad thread id, the repeat and the unknown kind.
        assertEquals(List.of("Sam>local:thr_s1", "Gbot>gbot1:null", "Research>local:thr_r1"), phrases());
        // An empty roster never replaces the one saved.
        page.call("hub.sync", "settings", Json.map("enabled", false), "roster", Json.map("assistants", List.of()));
        // The three rows saved earlier are still there.
        assertEquals(3, phrases().size());

        // The screen is built after the sync, so it lists the saved roster.
        Activity a = Robolectric.buildActivity(AssistantsActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        assertTrue(find(root, TextView.class, "3 assistants, in project-list order.") != null);
        // The full thread title, not the shortened wake phrase, is shown as the destination.
        assertTrue(find(root, TextView.class, "Goes to the Console thread \"Research \u00b7 notes\"") != null);

        // Training holds only while the name sounds as it was trained.
        AssistantsStore.setTrained(a, "thr_s1", "Sam", 0.3, 2.0);
        // The trained threshold, 0.3, replaces the row's value.
        assertEquals(0.3, VoiceHub.activeTable(a).entries.get(0).threshold, 0);
        find(root, Button.class, "Rename").performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        find(d.getWindow().getDecorView(), EditText.class, null).setText("Kim");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the rename reaches the table and the list before the checks.
        ConsolePage.idle();
        assertTrue(find(root, TextView.class, "\u201cKim\u201d  (custom)") != null);
        // After the rename the threshold falls back from the trained 0.3 to 0.15.
        assertEquals(0.15, VoiceHub.activeTable(a).entries.get(0).threshold, 0);
        // Switching this row off keeps it in the table with the " off" suffix.
        find(root, Switch.class, "Wake word on").setChecked(false);
        assertEquals("Kim>local:thr_s1 off", phrases().get(0));

        // Named after their models, numbered per model.
        find(root, android.widget.RadioButton.class, "Model name + number (Opus 1, Opus 2, Neon 1)").performClick();
        // The Research row, the third in order, is now named after its model and numbered 1.
        assertEquals("Opus 1>local:thr_r1", phrases().get(2));

        // A name that already stands numbered is passed over.
        page.call("hub.sync", "settings", Json.map("enabled", false), "roster", Json.map("assistants", List.of(
                bot("thread", "thr_m1", "Max", null, 0), bot("thread", "thr_m2", "Max 2", null, 1),
                bot("thread", "thr_m3", "Max", null, 2))));
        // Worked example: the first Max keeps its name and "Max 2" stands as given, so the
        // repeated Max cannot take 2 and becomes "Max 3".
        assertEquals(List.of("Max>local:thr_m1", "Max 2>local:thr_m2", "Max 3>local:thr_m3"), phrases());
    }

    /**
     * Adds and removes a word on the Voice screen while a test listener runs, then checks the
     * screen-off and listen switches, including the consent prompt.
     */
    @Test public void voiceScreenAddsAndRemovesWakeWordsAndFlipsItsSwitches() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The controller is kept so the activity can be paused, stopped and destroyed at the end.
        ActivityController<VoiceActivity> c = Robolectric.buildActivity(VoiceActivity.class).setup();
        Activity a = c.get();
        View root = a.getWindow().getDecorView();
        // The listener is running: each edit rebuilds its spotter over the words as they now are.
        ServiceController<HubService> hub = Robolectric.buildService(HubService.class,
                new Intent(HubService.ACT_TEST)).create().startCommand(0, 1);
        // With the word field empty, Add only shows a toast.
        find(root, Button.class, "Add").performClick();
        assertEquals("Type a word first.", ShadowToast.getTextOfLatestToast());
        find(root, EditText.class, "Word, like Opus").setText("Opus");
        find(root, EditText.class, "Thread id (thr_...), or empty for the last thread").setText("thr_o1");
        find(root, Button.class, "Add").performClick();
        Hub.Entry e = VoiceHub.table(a).entries.get(0);
        // The id is the word in lower case ("Opus" gives "opus"), and the typed thread id is kept
        // as given.
        assertEquals("opus/thr_o1", e.id + "/" + e.threadId);
        // A new row shows its thread and the threshold 0.15.
        assertTrue(find(root, TextView.class, "Opus\nthr_o1 \u00b7 threshold 0.15") != null);
        // The keyword file that the running listener's spotter reads.
        Path words = app.getFilesDir().toPath().resolve("voicehub-v1/keywords.txt");
        // The file is rewritten on its own after the Add; the wait ends once its last entry is
        // "@opus".
        await(() -> spotted(words).endsWith("@opus"));
        find(root, Button.class, "Remove").performClick();
        // Remove empties the table, and the keyword file then empties too.
        assertTrue(VoiceHub.table(a).entries.isEmpty());
        await(() -> spotted(words).isEmpty());
        // The listener is destroyed before the switch checks.
        hub.destroy();

        // The screen-off switch saves its setting at once, with no prompt.
        find(root, Switch.class, "Listen with the screen off").setChecked(true);
        assertTrue(VoiceHub.screenOff(a));
        Switch on = find(root, Switch.class, "Listen for wake words");
        on.setChecked(true);
        // Declining the prompt sets the switch back to off.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ConsolePage.idle();
        assertFalse(on.isChecked());
        on.setChecked(true);
        // Accepting the prompt keeps the switch on and sends one ACT_START.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ConsolePage.idle();
        assertTrue(on.isChecked());
        assertEquals(List.of(HubService.ACT_START), hubIntents());
        // Tears the activity down so it does not outlive the test.
        c.pause().stop().destroy();
    }
}
