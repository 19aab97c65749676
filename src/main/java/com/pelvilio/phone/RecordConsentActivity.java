/*
 * Takes the session that Recorder has waiting for consent and shows Android's capture prompt for
 * it once. It passes the answer back through Recorder.consented and starts RecordService only when
 * an approved session comes back. A saved "asked" flag keeps a recreated activity from raising the
 * prompt a second time.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.pelvilio.phone.core.OpError;

/**
 * The screen-recording consent screen. It shows Android's screen-capture
 * prompt, finishes as soon as the prompt is answered, and closes at once
 * when no request is waiting for consent.
 */
public final class RecordConsentActivity extends Activity {

    private static final int REQ = 1;
    private boolean asked;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) asked = state.getBoolean("asked", false);
        // After recreation the system prompt is already up, so asking again would stack a second
        // prompt.
        if (asked) return;

        Recorder.Session session = Recorder.waitingForConsent();
        if (session == null) { finish(); return; }

        MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
        if (mpm == null) {
            // A missing projection manager counts as a refusal; this releases the consent wait in
            // Recorder.run instead of leaving it to time out.
            Recorder.consented(false, 0, null);
            finish();
            return;
        }
        asked = true;
        startActivityForResult(mpm.createScreenCaptureIntent(), REQ);
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("asked", asked);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == REQ) {
            // consented returns null for a refusal or an expired request, so the service starts
            // only for a live approval.
            Recorder.Session session = Recorder.consented(
                    resultCode == RESULT_OK, resultCode, data);
            if (session != null) {
                // The capture was just granted: start the recording service.
                try {
                    startForegroundService(new Intent(this, RecordService.class));
                } catch (RuntimeException refused) {
                    // Reporting through failed counts down the session's done latch, so the
                    // waiting request gets this error at once.
                    Recorder.failed(session, new OpError("failed",
                            "Android did not start the screen recording on this phone."));
                }
            }
        }
        finish();
    }
}
