/*
 * Shows a one-time welcome page and records in the private "setup" preferences that it has been
 * seen, which seen() reads back for other code. The page is built with SettingsActivity's page,
 * text and button helpers. Both buttons close it, and one opens Phone settings first.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;

/** The first-run setup screen, shown once over the Console on a fresh start. */
public final class SetupActivity extends Activity {

    /**
     * The write in onCreate and seen() must use the same file and key, or the once-only check
     * never finds the flag.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("setup", MODE_PRIVATE);
    }

    /** The setup screen has been shown. */
    static boolean seen(Context c) { return prefs(c).getBoolean("seen", false); }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Shown once: leaving it any way counts as seen.
        prefs(this).edit().putBoolean("seen", true).apply();
        LinearLayout col = SettingsActivity.page(this, "Welcome");
        col.addView(SettingsActivity.text(this,
            "The Console runs here. Sign in, then choose what your assistants may do on this phone: "
            + "link it, turn on the switches, set up the voice and local models. Every switch starts off.",
            15, MainActivity.INK));
        col.addView(SettingsActivity.text(this,
            "You can change all of this later in Phone settings.", 14, MainActivity.DIM));
        col.addView(SettingsActivity.button(this, "Phone settings", v -> {
            startActivity(new Intent(this, SettingsActivity.class));
            // Finishing after starting settings removes this page from the back stack, so Back
            // from settings does not return to the welcome text.
            finish();
        }));
        col.addView(SettingsActivity.button(this, "Open the Console", v -> finish()));
    }
}
