package com.pelvilio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Android's "sent" report for one part of a text goes to the wait that TextOps.send holds. */
public final class SmsSentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String id = i.getStringExtra("id");
        // A report for a send that is over (its wait dropped) has no one to go to.
        SmsWait w = id == null ? null : SmsWait.get(id);
        if (w != null) w.onSent(getResultCode());
    }
}
