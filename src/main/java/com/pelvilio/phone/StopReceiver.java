package com.pelvilio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The Stop action: turns screen access off and ends the running session. */
public final class StopReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        // The wanted flag is cleared even when no link service is running.
        Store.setWanted(ctx, "screen", false);
        LinkService s = LinkService.instance;
        if (s != null) s.handsOff();
    }
}
