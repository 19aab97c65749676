/*
 * Runs HubService directly with action-only intents, while ShadowAudioRecord's source supplies the
 * samples the microphone reads. The tests watch the service through its static fields (status,
 * listening, the frame counters, HITS and testMode), so each check follows an onStartCommand call
 * or an await on those fields. Only the first test counts samples, which shows whether the
 * microphone is still being read. tearDown removes the source so it does not reach the next test.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/** The wake-word listener on the speech-engine stand-in and Robolectric's microphone. */
@RunWith(RobolectricTestRunner.class)
public class HubServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The audio source is global to ShadowAudioRecord, so it is cleared after every test.
     */
    @After public void tearDown() { ShadowAudioRecord.clearSource(); }

    /**
     * Polls every 10 ms for up to 1000 tries, about 10 s, and on failure puts the service's
     * current status in the message.
     */
    private static void await(BooleanSupplier ok, String what) throws InterruptedException {
        for (int i = 0; i < 1000 && !ok.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(what + " (status: " + HubService.status + ")", ok.getAsBoolean());
    }

    /**
     * Only the action is set, because onStartCommand is called on the service directly.
     */
    private static Intent act(String action) { return new Intent().setAction(action); }

    @Test public void listensWithItsVadAndPausesResumesStops() throws Exception {
        // The microphone: 1 s of quiet, then 0.6 s of a loud tone, then quiet, at about 16x real time.
        AtomicLong heard = new AtomicLong();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                // getAndAdd returns the count before this read, so the samples are numbered on
                // from one read to the next.
                long at = heard.getAndAdd(n);
                for (int i = 0; i < n; i++) {
                    long k = at + i;
                    // Samples 16000 through 25599 carry a sine of amplitude 10000; all other
                    // samples are 0.
                    a[off + i] = k >= 16000 && k < 25600 ? (short) (10000 * Math.sin(k * 0.0864)) : 0;
                }
                // Each read takes 2 ms, which sets the pace; an interrupt is flagged again rather
                // than swallowed.
                try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return n;
            }
        });
        ServiceController<HubService> svc = Robolectric.buildService(HubService.class, act(HubService.ACT_TEST)).create();
        // ACT_TEST starts listening without the hub being enabled.
        svc.startCommand(0, 1);
        await(() -> HubService.listening, "listening");
        assertEquals("Testing", HubService.status);
        assertTrue(HubService.isOn());
        // Taken before the tone, so a later rise shows that the tone itself counted as speech.
        long before = HubService.speechFrames;
        // 40000 is past the tone's end at 25600, so the tone and 14400 quiet samples have been
        // read.
        await(() -> heard.get() > 40000, "the tone and the quiet after it were heard");
        assertTrue("the VAD found the tone", HubService.speechFrames > before);
        assertTrue("the spotter heard the speech", HubService.fedFrames > 0);
        assertTrue("no word is spotted", HubService.HITS.isEmpty());

        // The pause reason "call" appears in the status text.
        svc.get().onStartCommand(act(HubService.ACT_PAUSE).putExtra("reason", "call"), 0, 2);
        assertEquals("Paused for a call", HubService.status);
        await(() -> !HubService.listening, "the microphone is let go while paused");
        long paused = heard.get();
        Thread.sleep(300);
        // No samples were read during the 300 ms pause, so the microphone was released and not
        // just ignored.
        assertEquals(paused, heard.get());

        svc.get().onStartCommand(act(HubService.ACT_RESUME), 0, 3);
        // Listening alone is not enough; the sample count has to grow past the paused value.
        await(() -> HubService.listening && heard.get() > paused, "listening again");

        svc.get().onStartCommand(act(HubService.ACT_STOP), 0, 4);
        assertEquals("Stopped.", HubService.status);
        // After a stop isOn() is false and no further samples are read.
        assertFalse(HubService.isOn());
        await(() -> !HubService.listening, "stopped listening");
        long stopped = heard.get();
        Thread.sleep(300);
        assertEquals(stopped, heard.get());

        // A plain start with the hub switched off stops again at once.
        svc.get().onStartCommand(act(HubService.ACT_START), 0, 5);
        // Nothing saved an enabled table in this test, so ACT_START turns itself off.
        assertEquals("Voice hub is off.", HubService.status);
        assertFalse(HubService.isOn());
    }

    @Test public void pausesKeepTheirReasonsAndAStartEndsATest() throws Exception {
        // The source writes nothing into the buffer and reports all n samples read after 2 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try { Thread.sleep(2); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return n;
            }
        });
        // A pause with nothing listening leaves the service down.
        ServiceController<HubService> svc = Robolectric.buildService(HubService.class,
                act(HubService.ACT_PAUSE).putExtra("reason", "call")).create();
        // A pause that arrives with no listener running does not bring the service up.
        svc.startCommand(0, 1);
        assertFalse(HubService.isOn());

        // An enabled table with one word, so a plain ACT_START has something to listen for.
        VoiceHub.saveTable(app, Hub.normalize(Json.map("enabled", true, "entries",
                List.of(Json.map("id", "sam", "phrase", "Sam", "route", "local")))));
        svc.get().onStartCommand(act(HubService.ACT_TEST), 0, 2);
        svc.get().onStartCommand(act(HubService.ACT_START), 0, 3);
        // ACT_START right after ACT_TEST clears testMode.
        assertFalse("a start ends the test", HubService.testMode);
        await(() -> "Listening".equals(HubService.status), "listening");

        // The end of a page lifts no call's pause while the call's sheet holds the mic.
        Object sheet = new Object();
        // The sheet object is the holder's token; closeAssistant must be given the same object.
        HubService.nativeMic.openAssistant(sheet);
        svc.get().onStartCommand(act(HubService.ACT_PAUSE).putExtra("reason", "call"), 0, 4);
        await(() -> !HubService.listening, "paused for the call");
        // Even after the 500 ms wait, this resume does not lift the call's pause while the sheet
        // still holds the microphone.
        HubService.resumeAfterPage();
        Thread.sleep(500);
        assertFalse(HubService.listening);
        // Releases the sheet's hold so the later starts are not blocked by it.
        HubService.nativeMic.closeAssistant(sheet);

        // Listening turned on with the screen already off waits for it, and says so.
        svc.get().onStartCommand(act(HubService.ACT_STOP), 0, 5);
        // Sets the device as not interactive before the start, which then reports "Paused: screen
        // off".
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        svc.get().onStartCommand(act(HubService.ACT_START), 0, 6);
        assertEquals("Paused: screen off", HubService.status);
        // Stops the service so no listening thread outlives the test.
        svc.get().onStartCommand(act(HubService.ACT_STOP), 0, 7);
    }
}
