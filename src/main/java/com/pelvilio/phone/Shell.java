package com.pelvilio.phone;

import android.content.Context;
import android.content.Intent;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
final class Shell {
    private Shell() {}
    static String home(Context c) { return "https://console.service.example/"; }
    static String defaultBrowser(Context c) { return null; }
    static String browser(Context c) { return null; }
    static Intent viewIntent(String url, String browser, String x, boolean y) { return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)); }
}
