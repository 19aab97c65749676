package com.pelvilio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class SmsSentReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {}
}
