/*
 * Checks the Listening screen: its switch stays off and opens the disclosure screen until the
 * disclosure is accepted, and then starts HubService and sets the ambient options; its download
 * button starts ModelService. Views are found by walking the window's view tree and matching on
 * the start of their text. setUp grants the microphone, so the only remaining gate is the
 * disclosure.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListeningActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With RECORD_AUDIO granted, any refusal must come from the disclosure not having been
        // accepted.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Walks the tree depth first, adding each view before its children, root included.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    @SuppressWarnings("unchecked")
    private static <T extends TextView> T find(Activity a, Class<T> type, String label) {
        List<View> all = new ArrayList<>();
        views(a.getWindow().getDecorView(), all);
        for (View v : all)
            if (type.isInstance(v) && ((TextView) v).getText().toString().startsWith(label)) return (T) v;
        throw new AssertionError("no " + label);
    }

    @Test
    public void acceptingTheDisclosureThenSwitchingOnStartsTheListener() {
        ActivityController<ListeningActivity> screen = Robolectric.buildActivity(ListeningActivity.class).setup();
        Switch on = find(screen.get(), Switch.class, "Listening Mode");
        // Not accepted yet: the switch opens the disclosure and stays off.
        on.performClick();
        assertFalse(on.isChecked());
        assertFalse(AmbientTap.ready(app));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(AmbientConsentActivity.class.getName(), shown.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // The consent screen is built from the intent actually started, so any extras it carries
        // come along.
        AmbientConsentActivity consent = Robolectric.buildActivity(AmbientConsentActivity.class, shown).setup().get();
        find(consent, Button.class, "I understand").performClick();
        assertTrue(consent.isFinishing());
        // Accepting finishes the consent screen and stores a positive accepted_at time.
        assertTrue(AmbientTap.prefs(app).getLong("accepted_at", 0) > 0);

        // Pausing and resuming the screen makes it show the acceptance.
        screen.pause().resume();
        assertTrue(find(screen.get(), TextView.class, "Disclosure accepted").isShown());
        on.performClick();
        assertTrue(on.isChecked());
        assertTrue(AmbientTap.ready(app));
        // Switching on also sets silentNames and listenScreenOff, and starts HubService with
        // ACT_START.
        assertTrue(AmbientTap.silentNames(app) && AmbientTap.listenScreenOff(app));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HubService.class.getName(), start.getComponent().getClassName());
        assertEquals(HubService.ACT_START, start.getAction());

        // Switching off clears ready and listenScreenOff.
        on.performClick();
        assertFalse(AmbientTap.ready(app));
        assertFalse(AmbientTap.listenScreenOff(app));
    }

    @Test
    public void theSpeechModelDownloadStartsFromTheScreen() {
        // commit() writes at once, so the screen reads the error as it is built.
        ModelService.prefs(app).edit().putString("ambient_asr_error", "Waiting for Wi-Fi.").commit();
        ListeningActivity screen = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        // The stored error is shown after "Last try: ".
        assertTrue(find(screen, TextView.class, "Speech model: not downloaded").getText().toString()
                .endsWith("Last try: Waiting for Wi-Fi."));
        find(screen, Button.class, "Download the speech model").performClick();
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(ModelService.class.getName(), i.getComponent().getClassName());
        // The button starts ModelService with ACT_AMBIENT_ASR.
        assertEquals(ModelService.ACT_AMBIENT_ASR, i.getAction());
    }
}
