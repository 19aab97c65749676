package com.pelvilio.phone;

import android.app.Activity;
import android.os.Bundle;

/**
 * The notification's "Listening on" action. A microphone service must be started from the
 * foreground, so the action passes through this invisible activity, which starts the listener
 * and closes.
 */
public final class NotifActionActivity extends Activity {
    static final String LISTEN_ON = "com.pelvilio.phone.LISTEN_ON";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (LISTEN_ON.equals(getIntent().getAction())) HubService.send(this, HubService.ACT_START);
        finish();
    }
}
