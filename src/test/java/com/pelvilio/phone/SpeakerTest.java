/*
 * Speaks a reply twice through Speaker.say and checks which engine was used. Because say blocks,
 * it runs on a worker thread while the test thread reports the text-to-speech engine's start-up
 * and keeps the main looper idle so its callbacks are delivered. With no voice files, the reply
 * goes to Android's text-to-speech and a service with action "voice" is started. After the voice's
 * folder and files are created (empty), the next reply must use the local engine and write audio
 * to an AudioTrack.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowTextToSpeech;

/** A spoken reply: the on-phone voice when it is ready, Android's text-to-speech otherwise. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Speaker.say blocks, so it runs on a worker while the main looper delivers callbacks; the
     *  engine's start-up is reported as the platform would. */
    private void say(String text) throws Exception {
        // The second argument of say is passed as null.
        Thread t = new Thread(() -> Speaker.say(app, null, text));
        t.start();
        boolean inited = false;
        // At most 1000 rounds of about 5 ms, roughly 5 seconds, ending early as soon as the worker
        // finishes.
        for (int i = 0; i < 1000 && t.isAlive(); i++) {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            // onInit is delivered once, and only after say has created its engine; the flag stops
            // a repeat call.
            if (tts != null && !inited) {
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
                inited = true;
            }
            // Runs whatever callbacks are queued on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse(t.isAlive());
    }

    @Test public void speaksWithTheLocalVoiceWhenReadyElseAndroid() throws Exception {
        say("Not downloaded yet.");
        // lastEngine records the engine that spoke the last reply.
        assertEquals("android-tts", Speaker.lastEngine);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Not downloaded yet.", shadowOf(tts).getLastSpokenText());
        // ...and the voice's download starts, so that the next reply uses it.
        assertEquals("voice", shadowOf(app).getNextStartedService().getAction());

        // The data folder and the four named files are created empty; nothing more is done before
        // the next reply is expected on the local engine.
        File d = LocalVoice.dir(app);
        new File(d, LocalVoice.DATA).mkdirs();
        for (String f : new String[] {LocalVoice.MODEL, LocalVoice.VOICES, LocalVoice.TOKENS, LocalVoice.MARKER})
            new File(d, f).createNewFile();
        List<byte[]> played = new ArrayList<>();
        ShadowAudioTrack.OnAudioDataWrittenListener ear = (track, b, fmt) -> played.add(b);
        // The listener is process-wide, so it is removed in finally even if say fails.
        ShadowAudioTrack.addAudioDataListener(ear);
        try {
            say("Now on the phone.");
        } finally {
            ShadowAudioTrack.removeAudioDataListener(ear);
        }
        assertEquals("kokoro", Speaker.lastEngine);
        // The lengths of all buffers written are summed, so any non-empty write passes.
        assertTrue(played.stream().mapToInt(b -> b.length).sum() > 0);
    }
}
