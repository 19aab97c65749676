package com.pelvilio.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/// After a reboot or an app update: restart the link if the phone is linked,
/// and if wake words were on, ask the owner to tap to turn them back on.
public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        String a = intent == null ? null : intent.getAction();
        // Any other action, or a null intent, is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a))
            return;
        if (Store.linked(ctx)) LinkService.start(ctx);
        // The listener is not restarted from here. The owner is only asked to tap, and only when
        // wake words were on or AmbientTap reports ready.
        if (VoiceHub.table(ctx).enabled || AmbientTap.ready(ctx)) {
            Diag.w("listener", "off after "
                + (Intent.ACTION_BOOT_COMPLETED.equals(a) ? "a phone restart" : "an app update")
                + ": asked the owner to tap");
            HubService.needsTap(ctx,
                Intent.ACTION_BOOT_COMPLETED.equals(a)
                    ? "The phone restarted, so wake words are off. Tap to turn them back on."
                    : "The app was updated, so wake words are off. Tap to turn them back on.");
        }
    }
}
