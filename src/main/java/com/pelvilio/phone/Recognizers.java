package com.pelvilio.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import com.pelvilio.phone.core.RecognizerPick;

import java.util.ArrayList;
import java.util.List;

/** The speech recognizers installed on this phone, and the one we will use. */
final class Recognizers {

    /**
     * Not instantiable; only static helpers.
     */
    private Recognizers() {}

    /** The installed recognizer we will use, or null if none. */
    static ComponentName best(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);
        List<String> installed = new ArrayList<>();
        for (ResolveInfo resolved : services) {
            if (resolved.serviceInfo != null) {
                // Flattened as "package/class", the form ComponentName.unflattenFromString reads
                // back below.
                installed.add(resolved.serviceInfo.packageName + "/" + resolved.serviceInfo.name);
            }
        }
        // The picker is given our own package name so it can keep us out of the choice.
        String best = RecognizerPick.pick(installed, context.getPackageName());
        // A null pick means no installed recognizer qualified, and create() then tries the
        // on-device one.
        return best == null ? null : ComponentName.unflattenFromString(best);
    }

    /** A recogniser for this phone, or null. The caller must destroy() it. */
    static SpeechRecognizer create(Context context) {
        ComponentName chosen = best(context);
        Diag.i("recognizer chosen", chosen == null
                ? "none (Android default refused: it may be ours)" : chosen.flattenToShortString());
        if (chosen != null) {
            // The returned recognizer belongs to the caller, who must destroy() it.
            return SpeechRecognizer.createSpeechRecognizer(context, chosen);
        }
        // On Android 12 and later fall back to the on-device recognizer. Android's
        // default recognizer is not used because that default may route to us.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
            return SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        }
        return null;
    }
}
