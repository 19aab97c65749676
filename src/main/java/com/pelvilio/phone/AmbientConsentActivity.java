package com.pelvilio.phone;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The one-time Listening Mode disclosure: what is heard and what is kept.
 * Nothing persists until the user accepts. */
public class AmbientConsentActivity extends Activity {

    static final String TEXT =
            "What Listening Mode does\n" +
            "\n" +
            "• Your phone's microphone listens while Listening Mode is on. A notification shows the whole time, with Stop.\n" +
            "• Speech is written down on this phone. Audio is never saved and never sent.\n" +
            "• The text is cleaned (codes, card numbers and passwords hidden) and added to your own private memory, marked as an unchecked transcript. Speakers are not identified.\n" +
            "• Saying a bot's name (for example \"Gbot\") sends only that spoken command to that bot, in the background. The bot never sends a text or message for you without your OK.\n" +
            "• Notes you mark wrong or stale, or never use, are flagged and removed after a grace period. You can delete any note yourself.\n" +
            "• It pauses during phone calls and never records calls. It is for your own notes: tell people nearby when it is on, and follow the recording laws where you are.";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Built in code: a scrollable disclosure card, an accept that
        // records consent time and closes, and a passive close.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // 20 dp converted to pixels; for example, density 2.0 gives 40 px of padding.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        col.setPadding(pad, pad, pad, pad);

        TextView tv = new TextView(this);
        tv.setText(TEXT);
        // The size is in sp, so it scales with the user's font setting.
        tv.setTextSize(15);
        col.addView(tv);

        Button allow = new Button(this);
        allow.setText("I understand, allow Listening Mode");
        allow.setOnClickListener(v -> {
            // Only this button records consent, as a flag plus acceptance time in epoch
            // milliseconds; apply() writes asynchronously.
            AmbientTap.prefs(this).edit()
                    .putInt("accepted_disclosure", 1)
                    .putLong("accepted_at",
                            System.currentTimeMillis()).apply();
            finish();
        });
        col.addView(allow);

        Button close = new Button(this);
        close.setText("Not now");
        // Closes without writing prefs, so the disclosure stays unaccepted and can be shown again.
        close.setOnClickListener(v -> finish());
        col.addView(close);

        // ScrollView holds a single child, so the column wraps all views.
        sv.addView(col);
        setContentView(sv);
    }
}
