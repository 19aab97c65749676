package com.pelvilio.phone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Toast;

/// The quick settings tile's detour through a window that holds focus.
///
/// Android withholds the clipboard from apps that do not have focus, so the
/// tile opens this activity, which reads the clipboard once it gains focus,
/// sends it, and closes.
public final class ClipFloatingActivity extends Activity {
    /**
     * This flag ensures one send per activity instance, however often focus comes back.
     */
    private boolean sent;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || sent) return; // focus returns too; the copy must not double
        // The flag is set before the read, so a read that throws still does not lead to a second
        // try.
        sent = true;
        String text = null;
        boolean sensitive = false;
        try {
            ClipboardManager cm = getSystemService(ClipboardManager.class);
            ClipData c = cm == null ? null : cm.getPrimaryClip();
            if (c != null && c.getItemCount() > 0) {
                CharSequence t = c.getItemAt(0).coerceToText(this);
                text = t == null ? null : t.toString();
                sensitive = ClipPush.sensitive(c.getDescription());
            }
        } catch (RuntimeException ignored) {}
        ClipPush.send(this, text, sensitive, "tile", msg -> {
            // The toast outlives the activity: there is no UI left to report
            // into by then.
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            // The activity finishes only once the result arrives, so the focused window stays
            // until the send has been answered.
            finish();
        });
    }
}
