package com.pelvilio.phone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilio.phone.core.Abilities;

/**
 * Phone settings: the app's own screens, and for each switch the Android page where it is
 * allowed. Opened from the offline panel, the bridge's settings.native and the Settings shortcut.
 */
public final class SettingsActivity extends Activity {

    private LinearLayout abilities;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = page(this, "Phone settings");
        col.addView(text(this, "What this phone does for your assistants.", 14, MainActivity.DIM));
        col.addView(screen("Phone link", PhoneLinkActivity.class));
        col.addView(screen("Voice and wake words", VoiceActivity.class));
        col.addView(screen("Assistants", AssistantsActivity.class));
        col.addView(screen("Listening Mode", ListeningActivity.class));
        col.addView(screen("Local models", ModelsActivity.class));
        col.addView(text(this, "Android permissions", 18, MainActivity.INK));
        abilities = new LinearLayout(this);
        abilities.setOrientation(LinearLayout.VERTICAL);
        col.addView(abilities);
        col.addView(button(this, "App info", v -> open(Access.appInfo(this))));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from an Android page, each row shows what is allowed now.
        abilities.removeAllViews();
        for (String ab : Abilities.ALL) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = text(this, Abilities.label(ab) + "\n"
                + (Access.granted(this, ab) ? "Allowed" : "Not allowed"), 15, MainActivity.INK);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(button(this, "Open", v -> open(Access.settingsPage(this, ab))));
            abilities.addView(row);
        }
    }

    private Button screen(String label, Class<? extends Activity> target) {
        return button(this, label, v -> open(new Intent(this, target)));
    }

    private void open(Intent i) {
        try { startActivity(i); }
        catch (ActivityNotFoundException e) { Toast.makeText(this, "This phone has no such page.", Toast.LENGTH_SHORT).show(); }
    }

    // ---- Views shared by the native screens, in the Console palette ----

    /** A scrolling column on the Console background, with a title; it becomes the content view. */
    static LinearLayout page(Activity a, String title) {
        a.getWindow().setStatusBarColor(MainActivity.BG);
        a.getWindow().setNavigationBarColor(MainActivity.BG);
        ScrollView scroll = new ScrollView(a);
        scroll.setBackgroundColor(MainActivity.BG);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(a, 20), dp(a, 28), dp(a, 20), dp(a, 36));
        scroll.addView(col);
        col.addView(text(a, title, 24, MainActivity.INK));
        a.setContentView(scroll);
        return col;
    }

    static TextView text(Activity a, String value, float sp, int color) {
        TextView t = new TextView(a);
        t.setText(value);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setPadding(0, dp(a, 6), 0, dp(a, 6));
        return t;
    }

    static Button button(Activity a, String label, View.OnClickListener onClick) {
        Button b = new Button(a);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(MainActivity.INK);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(dp(a, 10));
        shape.setStroke(dp(a, 1), MainActivity.LINE);
        b.setBackground(shape);
        b.setOnClickListener(onClick);
        return b;
    }

    static int dp(Activity a, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            a.getResources().getDisplayMetrics()));
    }
}
