/*
 * Writes info and warning lines to the Android log under one shared tag, so all entries can be
 * filtered together.
 */
package com.pelvilio.phone;

import android.util.Log;

/// One log tag for the app's diagnostics.
final class Diag {
    static final String TAG = "AugPhone";
    private Diag() {}
    static void i(String what, String detail) {
        // A null or empty detail logs only the message, without a trailing space.
        Log.i(TAG, what + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }
    static void w(String what, String detail) {
        Log.w(TAG, what + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }
}
