package com.pelvilio.phone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilio.phone.core.ConsoleUrl;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.SignIn;
import com.pelvilio.phone.core.WebPolicy;
import com.pelvilio.phone.core.Wire;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Hosts the Console in a single WebView, with native sign-in, an offline panel,
 * a splash screen and a paste-image chip above the keyboard.
 */
public final class MainActivity extends Activity implements PhoneBridge.Host {

    /**
     * The same background is used for the root, WebView, offline panel and splash, so switching
     * between them shows no flash.
     */
    static final int BG = 0xFF04070E;
    /**
     * These codes tell the file chooser and microphone results apart from the flow's requests.
     */
    private static final int REQ_FILE = 71;

    private static final int REQ_WEB_MIC = 72;

    private FrameLayout root, holder;
    private WebView web;
    private View offline, splash;
    private TextView offlineText;
    private Button pasteChip;
    private PhoneBridge bridge;
    private SwitchFlow flow;

    private ValueCallback<Uri[]> fileCallback;
    private boolean mainFrameFailed;
    private long lastAutoSignInMs;

    /**
     * Whether the page handles the system bar insets itself: false while a page
     * outside the Console is shown, and set from the page's viewport-fit answer.
     */
    private boolean pageCovers = true;

    /** Current system bar and keyboard insets, in pixels. */
    private int barTop, barBottom, barLeft, barRight, imeBottom;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        edgeToEdge();
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        holder = new FrameLayout(this);
        root.addView(holder, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.setOnApplyWindowInsetsListener((v, insets) -> applyInsets(insets));

        flow = new SwitchFlow(this, () -> { if (bridge != null) bridge.pushState(); });

        buildWeb(); buildOffline(); buildPasteChip(); buildSplash();
        setContentView(root);

        // The setup screen is shown once, on a fresh start.
        if (saved == null && !SetupActivity.seen(this))
            startActivity(new Intent(this, SetupActivity.class));

        // After a rebuild the page comes back from its saved state; otherwise the
        // launch intent decides what to load.
        Bundle webState = saved == null ? null : saved.getBundle("web");
        // restoreState returns null when the bundle cannot be restored. That case is routed like a
        // fresh launch, so the page never stays blank.
        if (webState == null || web.restoreState(webState) == null) route(getIntent(), true);
        else hideSplash();
    }

    // ---- Edge to edge ----------------------------------------------------------

    @SuppressWarnings("deprecation")
    private void edgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        // Both bars are clear, so whatever draws behind them must be the page.
        getWindow().setStatusBarColor(0x00000000);
        getWindow().setNavigationBarColor(0x00000000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Stops the system painting its own scrim behind the navigation bar.
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    @SuppressWarnings("deprecation")
    private WindowInsets applyInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets bars = insets.getInsets(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Insets ime = insets.getInsets(WindowInsets.Type.ime());
            barTop = bars.top; barBottom = bars.bottom;
            barLeft = bars.left; barRight = bars.right;
            imeBottom = ime.bottom;
        } else {
            // A bottom inset taller than 120dp is taken to be the keyboard.
            barTop = insets.getSystemWindowInsetTop();
            barLeft = insets.getSystemWindowInsetLeft();
            barRight = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            // Before Android R there is no separate keyboard inset. For example, a 48dp navigation
            // bar stays in barBottom, while a 300dp keyboard moves into imeBottom and barBottom
            // becomes 0.
            boolean ime = bottom > dp(120);
            barBottom = ime ? 0 : bottom;
            imeBottom = ime ? bottom : 0;
        }
        layoutForInsets();
        updatePasteChip();
        // When the page handles the insets it gets them, except the keyboard and
        // the bar under it, which the holder already pads for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !nativePad()) {
            WindowInsets.Builder edited = new WindowInsets.Builder(insets);
            // With the keyboard up, the holder pads by imeBottom, so the page is given neither the
            // keyboard nor the bottom bar; otherwise it would pad for them a second time.
            if (imeBottom > 0) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                edited.setInsets(WindowInsets.Type.systemBars(),
                    Insets.of(bars.left, bars.top, bars.right, 0));
                edited.setInsets(WindowInsets.Type.ime(), Insets.NONE);
            }
            web.dispatchApplyWindowInsets(edited.build());
        }
        pushInsets();
        // The insets are consumed here so no child sees them again. The WebView is fed explicitly
        // above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? WindowInsets.CONSUMED : insets.consumeSystemWindowInsets();
    }

    /**
     * Pads the holder for every edge when the native layer holds the insets;
     * otherwise only for the keyboard.
     */
    private void layoutForInsets() {
        boolean nativePad = nativePad();
        holder.setPadding(nativePad ? barLeft : 0, nativePad ? barTop : 0,
            nativePad ? barRight : 0, nativePad ? Math.max(barBottom, imeBottom) : imeBottom);
        // The panel sits inside the holder, which already pads the top when the native layer holds
        // the insets, so barTop is added only when it does not.
        offline.setPadding(dp(32) + barLeft, dp(32) + (nativePad ? 0 : barTop),
                           dp(32) + barRight, dp(32));
    }

    /** True when the native layer pads for the system bars instead of the page. */
    private boolean nativePad() {
        return envInsetsMissing || !pageCovers;
    }

    /**
     * Hands the insets to a Console page as CSS variables, then reads back whether
     * the page uses viewport-fit=cover and what env(safe-area-inset-top) gave it.
     */
    private void pushInsets() {
        // Only a page the policy places in the app gets the script. A null URL is checked as an
        // empty string.
        if (web == null || WebPolicy.decide(web.getUrl() == null ? "" : web.getUrl()) != WebPolicy.Where.APP) return;
        float density = getResources().getDisplayMetrics().density;
        boolean pad = nativePad();
        // Converts device pixels to CSS pixels. For example, a 96 px status bar at density 3.0
        // becomes 32. When the native layer pads, every value is 0, since the holder has already
        // moved the page clear of the bars.
        int top = Math.round((pad ? 0 : barTop) / density);
        // The bottom bar is passed only while the keyboard is down. With the keyboard up, the
        // holder pads for it and the bar lies underneath.
        int bottom = Math.round((!pad && imeBottom <= 0 ? barBottom : 0) / density);
        int left = Math.round((pad ? 0 : barLeft) / density);
        // The script returns 'c' or 'n' for whether the viewport meta asks for viewport-fit=cover,
        // followed by the measured env(safe-area-inset-top) height in CSS pixels, for example
        // "c24" or "n0". It returns -1 when there is no document element.
        String js = "(function(t,r,b,l,k){var e=document.documentElement;if(!e)return -1;var s=e.style;s.setProperty('--aug-inset-top',t+'px');s.setProperty('--aug-inset-right',r+'px');s.setProperty('--aug-inset-bottom',b+'px');s.setProperty('--aug-inset-left',l+'px');s.setProperty('--aug-keyboard',k?'1':'0');e.setAttribute('data-aug-app','android');var p=document.createElement('div');p.style.cssText='position:fixed;top:0;left:0;width:1px;visibility:hidden;pointer-events:none;height:env(safe-area-inset-top,0px)';(document.body||e).appendChild(p);var h=p.getBoundingClientRect().height;p.remove();var m=document.querySelector('meta[name=viewport]');var c=!!(m&&/viewport-fit\\s*=\\s*cover/i.test(m.content||''));return (c?'c':'n')+h})("
            + top + "," + Math.round((pad ? 0 : barRight) / density) + "," + bottom + "," + left + ","
            + (imeBottom > 0 ? 1 : 0) + ")";
        web.evaluateJavascript(js, result -> {
            // evaluateJavascript hands back the result JSON-encoded, so a string answer arrives
            // wrapped in quotes that are stripped here. A -1 answer becomes "-1": it passes the
            // length check, and its first character is not 'c', so it is read as not covering.
            String answer = result == null ? "" : result.replace("\"", "");
            if (answer.length() < 2) return;
            boolean covers = answer.charAt(0) == 'c';
            double envTop;
            try {
                envTop = Double.parseDouble(answer.substring(1));
            } catch (RuntimeException e) {
                return;
            }
            // Read before pageCovers changes so the comparison below sees the old mode.
            boolean wasPad = nativePad();
            pageCovers = covers;
            // The page asks to cover the bars but its env() inset reads 0.
            if (covers && envTop == 0.0 && barTop > 0 && !pad) envInsetsMissing = true;
            // Re-lays out and re-pushes only when the mode really changed. The next answer repeats
            // the same cover flag, and the missing-inset flag only ever turns on, so the mode
            // changes at most a bounded number of times and the loop settles.
            if (nativePad() != wasPad) {
                layoutForInsets();
                // Runs applyInsets again so the WebView starts or stops receiving the real insets
                // under the new rule.
                root.requestApplyInsets();
                pushInsets();
            }
        });
    }

    private static final String UA_TAG = " PelviLioPhone/" + Wire.APP_VERSION;

    /**
     * Set when a page asks for viewport-fit=cover but env(safe-area-inset-top)
     * reads 0 under a visible status bar; the native layer then keeps the insets.
     */
    private boolean envInsetsMissing;

    // ---- Web --------------------------------------------------------------------

    @SuppressLint("SetJavaScriptEnabled")
    private void buildWeb() {
        // Remote debugging is on only in debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new ImagePaste.ConsoleWebView(this);
        web.setBackgroundColor(BG);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // No file or content access for the page.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setGeolocationEnabled(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setSafeBrowsingEnabled(true);
        // Lets target=_blank links reach onCreateWindow, where a throwaway WebView
        // reads where they go so they can be sorted like any other navigation.
        s.setSupportMultipleWindows(true);
        // Script cannot open windows by itself; only a user action reaches onCreateWindow.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Tags the user agent so the page can tell it runs inside the app.
        s.setUserAgentString(s.getUserAgentString() + UA_TAG);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            s.setForceDark(WebSettings.FORCE_DARK_OFF);

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Cookies are kept for the page's own origin, but third-party cookies are refused.
        cm.setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());
        web.setDownloadListener((url, ua, cd, mime, len) ->
            Downloads.start(MainActivity.this, web, url, ua, cd, mime));

        bridge = new PhoneBridge(this, web, flow, this);
        holder.addView(web, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /** Where each navigation goes; true when it is handled outside the WebView. */
    private boolean decide(String url) {
        // The callback is checked before the policy so it is never loaded into the page.
        if (SignIn.isCallback(url)) { finishSignIn(url); return true; }
        switch (WebPolicy.decide(url)) {
            case APP: return false;
            case SIGN_IN_BROWSER: startGoogleSignIn(); return true;
            case EXTERNAL: openOutside(url); return true;
            // Any other policy answer blocks the navigation without loading it anywhere.
            default: return true;
        }
    }

    /** The address to open for a launch intent. */
    private String target(Intent launch) {
        Uri data = launch == null ? null : launch.getData();
        String base = Shell.home(this);
        if (data == null) return base;
        String link = data.toString();
        // Only a Console link or one on the home origin is opened; anything else lands on home.
        if (WebPolicy.consoleLink(link) || ConsoleUrl.sameOrigin(base, link)) {
            String cleaned = ConsoleUrl.clean(link);
            // A link the cleaner rejects lands on home.
            return cleaned != null ? cleaned : base;
        }
        return base;
    }

    /** Loads the intent's link, or home on first launch; a sign-in callback finishes sign-in. */
    private void route(Intent launch, boolean firstTime) {
        Uri data = launch == null ? null : launch.getData();
        if (data != null && SignIn.isCallback(data.toString())) {
            // On a cold start the page needs something loaded behind the sign-in, which still runs
            // even if it fails.
            if (firstTime) web.loadUrl(Shell.home(this));
            finishSignIn(data.toString());
            return;
        }
        // A later intent without data, such as a launcher tap, leaves the current page as it is.
        if (firstTime || data != null) web.loadUrl(target(launch));
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        route(intent, false);
    }

    @Override
    public void onBackPressed() {
        // Back from the offline panel hides it and goes back in the page.
        if (offline.getVisibility() == View.VISIBLE && web.canGoBack()) {
            offline.setVisibility(View.GONE);
            web.goBack();
        } else if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void openOutside(String url) {
        try {
            Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            v.addCategory(Intent.CATEGORY_BROWSABLE);
            v.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Web links go to the default browser, never back to this app.
            if (url.startsWith("http")) {
                String pkg = Shell.defaultBrowser(this);
                // When there is no default browser, or the default is this app, no package is set
                // and the system chooses.
                if (pkg != null && !pkg.equals(getPackageName())) v.setPackage(pkg);
            }
            startActivity(v);
        } catch (RuntimeException e) {
            Toast.makeText(this, "No app can open that link.", Toast.LENGTH_SHORT).show();
        }
    }

    // ---- Sign-in ------------------------------------------------------------------
    // Sign-in runs in the browser; the code in the redirect is exchanged here for
    // tokens, and the access token for a web ticket the page is loaded with.

    /** Opens a URL in the browser, falling back to a plain VIEW intent. */
    private void openInBrowserTab(String url) {
        String browser = Shell.browser(this);
        try {
            startActivity(Shell.viewIntent(url, browser, null, false));
        } catch (RuntimeException e) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (RuntimeException ignored) { }
        }
    }

    /** Holds the sign-in in flight and the sealed refresh token. */
    private SharedPreferences auth() {
        return getSharedPreferences("signin", MODE_PRIVATE);
    }

    /** Starts the browser sign-in and remembers its state and verifier for the callback. */
    @Override
    public void startGoogleSignIn() {
        // State, verifier and redirect are kept in preferences, so the callback can still be
        // matched if the activity is rebuilt while the browser is in front.
        SignIn.Pending p = SignIn.begin("cloudroom://auth/callback", System.currentTimeMillis());
        auth().edit().putString("state", p.state).putString("verifier", p.verifier)
            .putString("redirect", p.redirect).putLong("started", p.startedMs).apply();
        String dev = Settings.Global.getString(getContentResolver(), Settings.Global.DEVICE_NAME);
        // Falls back to manufacturer and model when the device has no name set, for the label
        // passed to the sign-in page.
        if (dev == null || dev.isEmpty()) dev = Build.MANUFACTURER + " " + Build.MODEL;
        Toast.makeText(this,
                "Sign in in the browser, then tap Allow. You will come straight back.",
                Toast.LENGTH_LONG).show();
        openInBrowserTab(SignIn.startUrl(p, "Lumen Labs app on " + dev));
    }

    private SignIn.Pending pending() {
        SharedPreferences s = auth();
        String state = s.getString("state", null), verifier = s.getString("verifier", null);
        String redirect = s.getString("redirect", null);
        if (state == null || verifier == null || redirect == null) return null;
        return new SignIn.Pending(state, verifier, redirect, s.getLong("started", 0));
    }

    /**
     * The browser has come back with the sign-in result. On a worker thread the
     * code becomes tokens, the refresh token is kept, and a web ticket for the
     * console-entry path is loaded into the page.
     */
    private void finishSignIn(String callback) {
        // Pending is read before it is cleared. The stored state is removed whatever the outcome,
        // so a callback can be used only once.
        SignIn.Pending p = pending();
        auth().edit().remove("state").remove("verifier")
            .remove("redirect").remove("started").apply();
        SignIn.Result r = SignIn.parseCallback(callback, p, System.currentTimeMillis());
        if (!r.ok()) {
            Toast.makeText(this, "access_denied".equals(r.error)
                ? "Sign-in cancelled." : "That sign-in did not work. Try again.",
                Toast.LENGTH_LONG).show();
            return;
        }
        showSplash();
        new Thread(() -> {
            String url = null, fail = null;
            try {
                Map<String, Object> tokens = post(SignIn.TOKEN,
                    SignIn.tokenBody(r.code, p), null);
                keepDeviceToken(tokens);
                url = ticketUrl(Json.str(tokens, "access_token", ""), "/console-entry/");
            } catch (Exception e) {
                fail = "Signed in, but the app could not open your Console. Try again.";
            }
            final String to = url, err = fail;
            runOnUiThread(() -> {
                // On failure the splash goes and the page already loaded stays. On first launch
                // that page is home.
                if (err != null) { hideSplash(); Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
                web.loadUrl(to);
            });
        }, "signin").start();
    }

    /**
     * On the Console's login page with a stored refresh token: refresh, mint a web
     * ticket and load it, behind the splash. A 400 or 401 from the server forgets
     * the stored token; any other failure keeps it and falls back to the login page.
     */
    private void autoSignIn(String next) {
        String sealed = auth().getString("refresh", null);
        long now = System.currentTimeMillis();
        // At most one try a minute, so a failed round trip does not loop.
        if (sealed == null || now - lastAutoSignInMs < 60_000) return;
        lastAutoSignInMs = now;
        // Stops the login page so it does not show while the refresh runs behind the splash.
        web.stopLoading();
        showSplash();
        new Thread(() -> {
            String url = null;
            try {
                Map<String, Object> t = post(SignIn.TOKEN,
                    SignIn.refreshBody(TokenVault.open(sealed)), null);
                keepDeviceToken(t);
                url = ticketUrl(Json.str(t, "access_token", ""), next);
            } catch (Wire.HttpError e) {
                // Only a refresh the server has refused forgets the credential.
                if (e.status == 400 || e.status == 401)
                    auth().edit().remove("refresh").apply();
            } catch (Exception ignored) { }
            final String to = url;
            // On failure the login page is loaded with the same next path, defaulting to the
            // console-entry path.
            runOnUiThread(() -> web.loadUrl(to != null
                ? to : WebPolicy.ACCOUNT_ORIGIN + "/login?next=" + (next == null ? "/console-entry/" : next)));
        }, "signin-refresh").start();
    }

    /** Seals and keeps the refresh token from a token reply. */
    private void keepDeviceToken(Map<String, Object> tokens) throws Exception {
        String refresh = Json.str(tokens, "refresh_token", "");
        // Fewer than 20 characters counts as no token. The throw fails the whole sign-in before
        // any web ticket is asked for.
        if (refresh.length() < 20) throw new IOException("no refresh token");
        auth().edit().putString("refresh", TokenVault.seal(refresh)).apply();
    }

    /** Trades the access token for a web ticket and builds the URL that signs the page in. */
    private String ticketUrl(String access, String next) throws Exception {
        if (access.length() < 20) throw new IOException("no access token");
        Map<String, Object> ticket = post(SignIn.WEB_TICKET, "", access);
        return SignIn.webUrl(Json.str(ticket, "ticket", ""), next);
    }

    /** POSTs a form body and parses the JSON reply; anything but 200 throws, and the reply is capped at 256 KiB. */
    private static Map<String, Object> post(String url, String body, String bearer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(20_000);
            // Redirects are not followed, so a 3xx reply falls under the rule that anything but
            // 200 throws.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "PelviLio-Phone/" + Wire.APP_VERSION);
            if (bearer != null) c.setRequestProperty("Authorization", "Bearer " + bearer);
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            try (OutputStream o = c.getOutputStream()) { o.write(out); }
            int code = c.getResponseCode();
            // The error body is not read. Callers see only the status code.
            if (code != 200) throw new Wire.HttpError(code, "sign-in step failed", "");
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[65536]; int n, total = 0; ByteArrayOutputStream bo = new ByteArrayOutputStream();
                while ((n = in.read(buf)) > 0 && (total += n) < 256 * 1024) bo.write(buf, 0, n);
                return Json.parseObject(new String(bo.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { c.disconnect(); }
    }

    @Override
    public void openNativeSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    // ---- Paste-image chip ----------------------------------------------------------
    // A chip above the keyboard pastes an image from the clipboard into the page.

    /** Built hidden in the bottom-right corner; tapping it pastes the clipboard image. */
    private void buildPasteChip() {
        pasteChip = pill("Paste image", true);
        pasteChip.setTextSize(14);
        pasteChip.setPadding(dp(16), 0, dp(16), 0);
        pasteChip.setContentDescription("Paste the picture on the clipboard into the chat");
        pasteChip.setOnClickListener(v -> ImagePaste.pasteClipboard(MainActivity.this, web));
        pasteChip.setVisibility(View.GONE);
        // Wrap width, 40dp high, bottom-right corner.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dp(40), Gravity.BOTTOM | Gravity.END);
        root.addView(pasteChip, lp);
    }

    /** Shows the chip above the keyboard only while it is up on a bridge-allowed page and the clipboard holds an image. */
    private void updatePasteChip() {
        if (pasteChip == null || web == null) return;
        boolean show = imeBottom > 0 && WebPolicy.bridgeAllowed(web.getUrl())
            && ImagePaste.clipboardHasImage(this);
        if (show) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pasteChip.getLayoutParams();
            lp.bottomMargin = imeBottom + dp(10);
            lp.rightMargin = barRight + dp(12);
            pasteChip.setLayoutParams(lp);
            // Raised above the splash and holder, which were added to the same root.
            pasteChip.bringToFront();
        }
        pasteChip.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- UI helpers -----------------------------------------------------------------

    private int dp(float v) { return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics())); }

    /** Covers the window from the first frame until the page shows. */
    private void buildSplash() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF0A1422, BG}));

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher_foreground);
        col.addView(logo, new LinearLayout.LayoutParams(dp(168), dp(168)));

        TextView name = new TextView(this);
        name.setText("Lumen Labs");
        name.setTextColor(INK);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setLetterSpacing(0.04f);
        name.setGravity(Gravity.CENTER);
        col.addView(name);

        TextView sub = new TextView(this);
        sub.setText("Console");
        sub.setTextColor(ACCENT);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        sub.setPadding(0, dp(4), 0, 0);
        sub.setGravity(Gravity.CENTER);
        col.addView(sub);

        splash = col;
        // Clickable so touches do not reach the page underneath.
        col.setClickable(true);
        root.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private void showSplash() {
        if (splash == null) return;
        // Cancels a running fade so its end action cannot hide a splash that was just shown again.
        splash.animate().cancel();
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
    }

    private void hideSplash() {
        if (splash == null || splash.getVisibility() != View.VISIBLE) return;
        splash.animate().alpha(0f).setDuration(220)
            .withEndAction(() -> splash.setVisibility(View.GONE))
            .start();
    }

    private void buildOffline() {
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER);
        col.setBackgroundColor(BG);
        col.setPadding(dp(32), dp(32), dp(32), dp(32));
        // Clickable so taps on the panel do not reach the page underneath.
        col.setClickable(true);

        TextView h = new TextView(this);
        h.setText("Can't reach the Console");
        h.setTextColor(INK); h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        h.setGravity(Gravity.CENTER);
        col.addView(h);

        offlineText = new TextView(this);
        offlineText.setTextColor(DIM); offlineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        offlineText.setGravity(Gravity.CENTER); offlineText.setPadding(0, dp(10), 0, dp(24));
        col.addView(offlineText);

        Button retry = pill("Retry", true);
        retry.setOnClickListener(v -> { col.setVisibility(View.GONE); mainFrameFailed = false; String cur = web.getUrl();
            // A null, about: or data: URL is an error or blank page, so home is loaded instead of
            // reloading it.
            if (cur != null && !cur.startsWith("about:") && !cur.startsWith("data:")) web.reload(); else web.loadUrl(Shell.home(this)); });
        col.addView(retry, new LinearLayout.LayoutParams(dp(200), dp(48)));

        Button settings = pill("Phone settings", false);
        settings.setOnClickListener(v -> openNativeSettings());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(200), dp(48));
        lp.topMargin = dp(12); col.addView(settings, lp);

        col.setVisibility(View.GONE);
        offline = col;
        holder.addView(col, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private Button pill(String label, boolean primary) {
        Button b = new Button(this);
        b.setText(label); b.setAllCaps(false); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        b.setTextColor(primary ? BG : INK);
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(24)); d.setColor(primary ? ACCENT : 0x00000000);
        if (!primary) d.setStroke(dp(1), LINE);
        b.setBackground(d); b.setStateListAnimator(null);
        return b;
    }

    private void showOffline(String message) { hideSplash(); offlineText.setText(message); offline.setVisibility(View.VISIBLE); offline.bringToFront(); }

    /** The Console palette. */
    static final int LINE = 0xFF14293B;
    static final int INK = 0xFFC8DCEF;
    static final int DIM = 0xFF5F7F9E;
    static final int ACCENT = 0xFF5AC8FA;

    // ---- Lifecycle ----------------------------------------------------------------------

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // The callback is answered exactly once and then cleared, so a later result cannot reuse
        // it.
        if (req == REQ_FILE && fileCallback != null) {
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            fileCallback = null;
        }
    }

    /** The page's microphone request while Android's permission answer is pending. */
    private PermissionRequest micRequest;

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == REQ_WEB_MIC) {
            // The request is taken and cleared before answering, so a cancel arriving later cannot
            // find it.
            PermissionRequest wr = micRequest; micRequest = null;
            // An empty result array, as when the dialog is dismissed, counts as denied.
            boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
            Diag.i("web-permission android-answer", (ok ? "granted" : "denied")
                + (wr == null ? " (request already gone)" : ""));
            if (wr != null) { if (ok) wr.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else wr.deny(); }
            if (bridge != null) bridge.pushState();
            return;
        }
        // Other request codes are offered to the flow first. The state is pushed only if the flow
        // does not take them.
        if (flow != null && flow.onPermissionsResult(req, perms, results)) return;
        if (bridge != null) bridge.pushState();
    }

    /**
     * The listener is added in onResume and removed in onPause, and its update is posted to the UI
     * thread.
     */
    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = () -> runOnUiThread(this::updatePasteChip);

    @Override
    protected void onResume() {
        super.onResume();
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        if (cm != null) cm.addPrimaryClipChangedListener(clipListener);
        updatePasteChip();
        if (web != null) web.onResume();
        HubService.consoleInFront = true;
        if (bridge != null) bridge.pushState();
    }

    @Override
    protected void onPause() {
        ClipboardManager cm = getSystemService(ClipboardManager.class);
        if (cm != null) cm.removePrimaryClipChangedListener(clipListener);
        if (web != null) web.onPause();
        HubService.consoleInFront = false;
        HubService.resumeAfterPage();
        // Cookies are written to disk so the session survives if the process is killed in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    /** Keeps the page's state across a rebuild of the activity. */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (web != null) {
            Bundle w = new Bundle();
            web.saveState(w);
            out.putBundle("web", w);
        }
    }

    @Override
    protected void onDestroy() {
        // The bridge closes first, the WebView is detached before destroy, and the bridge hears
        // the page is gone last.
        if (bridge != null) bridge.close();
        if (web != null) {
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) p.removeView(web);
            web.destroy();
            if (bridge != null) bridge.pageGone();
        }
        super.onDestroy();
    }

    // ---- WebViewClient ----------------------------------------------------------------------

    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            // Only main-frame navigations are decided here; subframes load as they are.
            if (!req.isForMainFrame()) return false;
            return decide(req.getUrl().toString());
        }

        @Override
        public void onPageStarted(WebView v, String url, Bitmap x) {
            // Each new load starts without a failure, so a retry can clear the offline panel.
            mainFrameFailed = false;
            // Only a page the bridge may serve is trusted with the insets.
            boolean cover = WebPolicy.bridgeAllowed(url);
            if (cover != pageCovers) {
                pageCovers = cover;
                layoutForInsets();
                root.requestApplyInsets(); // re-read the insets through the new rule
            }
            // The bridge is closed on every new page and offered again only once a load finishes
            // without a main-frame failure.
            bridge.close();
            // Landing on the Console's sign-in screen means the session has
            // lapsed; try to resume it with the stored refresh token.
            if (SignIn.isLoginPage(url)) autoSignIn(SignIn.loginNext(url));
        }

        @Override
        public void onPageCommitVisible(WebView v, String url) {
            // Committing a new page means the old page the bridge served is gone.
            bridge.pageGone();
            if (mainFrameFailed) return;
            hideSplash();
            offline.setVisibility(View.GONE);
            pushInsets();
        }

        @Override
        public void onPageFinished(WebView v, String url) {
            if (!mainFrameFailed) {
                hideSplash();
                bridge.offer(url);
                pushInsets();
            }
            // Write cookies now rather than waiting for the next pause.
            CookieManager.getInstance().flush();
        }

        @Override
        public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
            // A failed subresource does not show the offline panel.
            if (!req.isForMainFrame()) return;
            mainFrameFailed = true;
            int c = err.getErrorCode();
            String m = (c == ERROR_HOST_LOOKUP || c == ERROR_CONNECT || c == ERROR_TIMEOUT)
                    ? "No connection. Check the internet, then try again."
                    : "The Console could not load (" + err.getDescription() + ").";
            showOffline(m);
        }

        @Override
        public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            // The URL is read before the view is destroyed. Returning true tells the WebView the
            // app handled the crash, so the process is not killed. The rebuilt view gets a new
            // bridge and is added under the offline panel.
            String was = v.getUrl();
            bridge.close();
            holder.removeView(v); v.destroy();
            bridge.pageGone();
            buildWeb();
            // A URL that is not a Console page is not reloaded after a crash; home is loaded
            // instead.
            web.loadUrl(was == null || WebPolicy.decide(was) != WebPolicy.Where.APP ? Shell.home(MainActivity.this) : was);
            return true;
        }
    }

    // ---- WebChromeClient ----------------------------------------------------------------------

    private final class Chrome extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser still open is answered with null so its callback is not left pending.
            if (fileCallback != null) fileCallback.onReceiveValue(null);
            fileCallback = cb;
            Intent intent = p.createIntent();
            // Only files that can be opened as a stream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(Intent.createChooser(intent, "Choose a file"), REQ_FILE);
                return true;
            } catch (ActivityNotFoundException e) {
                // Returning false means the WebView does not expect this callback to be called, so
                // it is dropped.
                fileCallback = null;
                return false;
            }
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Only an audio-only request from the Console is granted; everything else is denied.
            runOnUiThread(() -> {
                String origin = request.getOrigin() == null ? "" : request.getOrigin().toString();
                boolean allowed = WebPolicy.micAllowed(origin);
                // Exactly one resource, and that resource is audio capture.
                boolean audioOnly = request.getResources().length == 1
                    && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0]);
                String what = "origin=" + origin + " resources="
                    + Arrays.toString(request.getResources());
                if (!allowed || !audioOnly) {
                    Diag.w("web-permission denied", what + (allowed ? " (not audio only)" : " (not the Console)"));
                    request.deny();
                    return;
                }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    Diag.i("web-permission granted", what);
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    Diag.i("web-permission asking Android for the microphone", what);
                    // Only one page request waits for Android at a time. An older one is denied.
                    if (micRequest != null) micRequest.deny();
                    micRequest = request;
                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_WEB_MIC);
                }
            });
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
            // Logs only the page's talk and microphone lines, cut to 300 characters.
            String msg = m.message() == null ? "" : m.message();
            if (msg.startsWith("talk.") || msg.contains("getUserMedia")
                    || msg.contains("NotReadableError") || msg.contains("NotAllowedError")
                    || msg.contains("NotFoundError") || msg.contains("AudioContext")) {
                Diag.i("page", m.messageLevel() + " " + (msg.length() > 300 ? msg.substring(0, 300) : msg));
            }
            return false;
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            if (request == micRequest) micRequest = null;
        }

        @Override
        public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
            // Popups not opened by a user gesture are refused.
            if (!user) return false;
            // A throwaway WebView catches the popup's first navigation, which is then
            // decided like any other and, if it stays in the app, loaded here.
            WebView probe = new WebView(MainActivity.this);
            // The probe only catches the first URL, so it runs no script.
            probe.getSettings().setJavaScriptEnabled(false);
            probe.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView x, WebResourceRequest r) {
                    String url = r.getUrl().toString();
                    // An allowed popup loads in the main WebView, so the app never shows a second
                    // window.
                    if (!decide(url)) web.loadUrl(url);
                    // The probe is destroyed after its first navigation, and returning true stops
                    // it loading anything.
                    x.destroy();
                    return true;
                }
            });
            WebView.WebViewTransport t = (WebView.WebViewTransport) msg.obj;
            t.setWebView(probe); msg.sendToTarget();
            return true;
        }
    }
}
