/*
 * Starts the app's activities under Robolectric and follows the intents they launch, one at a
 * time, through next. Buttons are found by label with a depth-first walk of the window's views.
 * The tests check that a fresh start opens SetupActivity once, that every button on the Phone
 * settings screen opens its expected intent in layout order, and that sign-in opens as a VIEW
 * intent aimed at one chosen browser package.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.SignIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The setup screen, Phone settings and the browser sign-in opens in, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void storage() {
        // Robolectric has no external storage until one is added; Access asks about it.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * Depth-first and parent before children, so buttons come out in layout order, which the
     * settings check relies on.
     */
    private static void buttons(View v, List<Button> out) {
        if (v instanceof Button) out.add((Button) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buttons(((ViewGroup) v).getChildAt(i), out);
    }

    private static Button button(Activity a, String label) {
        List<Button> all = new ArrayList<>();
        buttons(a.getWindow().getDecorView(), all);
        // contentEquals compares the label with the button's CharSequence text; the first match in
        // layout order wins.
        for (Button b : all) if (label.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + label);
    }

    /**
     * Each call takes one started activity off the queue and returns null once none is left.
     */
    private Intent next() { return shadowOf(app).getNextStartedActivity(); }

    @Test public void setupShowsOnceOnAFreshStart() {
        // A fresh start of MainActivity launches SetupActivity.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent setup = next();
        assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        button(shown, "Phone settings").performClick();
        assertEquals(SettingsActivity.class.getName(), next().getComponent().getClassName());
        // Pressing "Phone settings" on the setup screen opens SettingsActivity and finishes the
        // setup screen.
        assertTrue(shown.isFinishing());

        // A second start within the same application opens nothing, so the setup screen is not
        // shown again.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(next());
    }

    @Test public void phoneSettingsOpensEachScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the setup screen's intent from the fresh start.
        next();
        button(main, "Phone settings").performClick();
        Intent open = next();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();

        // Expected order: the five app screens, then one settings page per entry of Abilities.ALL
        // in that order, then the app-info page; the button count must match exactly.
        List<Intent> want = new ArrayList<>();
        for (Class<?> screen : new Class<?>[]{PhoneLinkActivity.class, VoiceActivity.class,
                AssistantsActivity.class, ListeningActivity.class, ModelsActivity.class})
            want.add(new Intent(app, screen));
        for (String ab : Abilities.ALL) want.add(Access.settingsPage(app, ab));
        want.add(Access.appInfo(app));
        List<Button> all = new ArrayList<>();
        buttons(settings.getWindow().getDecorView(), all);
        assertEquals(want.size(), all.size());
        for (int i = 0; i < all.size(); i++) {
            all.get(i).performClick();
            Intent got = next();
            // filterEquals compares action, data, type, component, package and categories, not
            // extras.
            assertTrue(i + ": " + got, want.get(i).filterEquals(got));
        }
    }

    @Test public void signInOpensInThePreferredBrowser() {
        // Both packages get a resolvable activity that takes https VIEW intents with the DEFAULT
        // and BROWSABLE categories.
        for (String pkg : new String[]{"org.mozilla.firefox", "com.android.chrome"}) {
            ComponentName cn = new ComponentName(pkg, pkg + ".Browser");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
            IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            f.addCategory(Intent.CATEGORY_BROWSABLE);
            f.addDataScheme("https");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, f);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        next();
        main.startGoogleSignIn();
        Intent tab = next();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        // The package expected is the one registered second.
        assertEquals("com.android.chrome", tab.getPackage());
        assertTrue(tab.getDataString().startsWith(SignIn.START));
    }
}
