package com.pelvilio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Android's "delivered" report for one part of a text goes to the wait that TextOps.send holds. */
public final class SmsDeliveredReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        String id = i.getStringExtra("id");
        SmsWait w = id == null ? null : SmsWait.get(id);
        if (w != null) w.onDelivered(getResultCode());
    }
}
