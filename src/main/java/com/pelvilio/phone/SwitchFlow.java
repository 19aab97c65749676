/*
 * Drives the phone panel's native actions: pairing and unlinking over Wire, turning switches on
 * and off, asking Android for their permissions or special access, and opening platform settings
 * screens. Most results end in answer(), which calls the caller's Done and then onChange; the pair
 * and unlink threads post that step back to the main handler. Turning a switch on goes through
 * set, an optional ask() confirm, then grant(). A permission request parks the switch and its Done
 * in pendingAbility and pendingDone until the activity forwards Android's answer to
 * onPermissionsResult. Only one prompt and one pending request are tracked at a time, and
 * newPage() drops both.
 */
package com.pelvilio.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.PairCode;
import com.pelvilio.phone.core.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The native side of the phone panel: linking and unlinking, the switches with their prompts and
 * Android grants, Full Control, and the platform screens. Every answer reaches Done on the main
 * thread, and onChange runs after each change.
 */
final class SwitchFlow {
    /**
     * Gets whether the action worked and a message for the panel; a declined prompt calls it with
     * false and "cancelled".
     */
    interface Done { void done(boolean ok, String message); }

    /** The flow's permission request code, apart from MainActivity's 71 and 72 and HubBridge's 44. */
    static final int REQ = 61;

    private final Activity activity;
    private final Runnable onChange;
    /**
     * The pair and unlink threads post their answers here, so Done and onChange run on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The switch waiting on Android's permission dialog, and who hears the answer. */
    private String pendingAbility;
    /**
     * Set by grant() just before requestPermissions and cleared by onPermissionsResult or newPage.
     * A second request before the answer replaces the first, which then never hears back.
     */
    private Done pendingDone;
    /** The open prompt, and whether it has been answered (a dismissed prompt declines). */
    private AlertDialog dialog;
    /**
     * Holds the same array as the current dialog's listeners, so newPage can mark that dialog
     * answered from outside.
     */
    private boolean[] dialogAnswered;

    SwitchFlow(Activity activity, Runnable onChange) {
        this.activity = activity;
        this.onChange = onChange;
    }

    /** A new page took the channel: what the old page asked for is dropped without an answer. */
    void newPage() {
        pendingAbility = null;
        pendingDone = null;
        if (dialog != null) {
            // Marking it answered first makes the dismiss listener return early, so the old page's
            // Done is never called.
            dialogAnswered[0] = true;
            dialog.dismiss();
            dialog = null;
        }
    }

    // ── Link ──────────────────────────────────────────────────────────────

    /** Pairs with a code from the Console, saves the link and starts the link service. */
    void pair(String code, Done done) {
        // A null from normalise means the code failed its check, and the caller hears so without
        // any network call.
        String c = PairCode.normalise(code);
        if (c == null) {
            answer(done, false, "Codes have 8 letters and numbers, like K7QM-2XRD.");
            return;
        }
        Context app = activity.getApplicationContext();
        // A stored address that fails checkBase stops here, before any thread starts.
        String base = Wire.checkBase(Store.base(app));
        if (base == null) {
            answer(done, false, "The phone service address is not valid.");
            return;
        }
        new Thread(() -> {
            boolean ok = false;
            String msg;
            try {
                // No token is passed because pairing is what obtains one; the body reports the
                // device model, Android release and app version.
                Map<String, Object> r = new Wire(base, null).pair(c, Json.map(
                        "model", Build.MODEL, "android", Build.VERSION.RELEASE, "app", Wire.APP_VERSION));
                String token = Json.str(r, "token", null);
                // A missing or empty token counts as failure, and nothing is saved.
                if (token == null || token.isEmpty()) {
                    msg = "The phone service sent no link.";
                } else {
                    String account = Json.str(r, "account", "");
                    // poll_wait falls back to 25 when the reply lacks it. The link service starts
                    // only after the link is saved.
                    Store.saveLink(app, token, Json.str(r, "device_id", ""), account,
                            (int) Json.num(r, "poll_wait", 25));
                    LinkService.start(app);
                    ok = true;
                    msg = account.isEmpty() ? "Linked." : "Linked to " + account + ".";
                }
            } catch (Wire.HttpError e) {
                // The service's plain message wins; a 409 with no plain text shows "Not linked
                // (409).".
                msg = e.plain.isEmpty() ? "Not linked (" + e.status + ")." : e.plain;
            } catch (IOException e) {
                msg = "No connection to the phone service.";
            }
            // ok and msg are reassigned, so the posted lambda captures these final copies instead.
            boolean linked = ok;
            String text = msg;
            main.post(() -> answer(done, linked, text));
        }, "link-pair").start();
    }

    /** Unlinks: tells the phone service, then forgets the link here whatever it answered. */
    void unlink(Done done) {
        Context app = activity.getApplicationContext();
        String base = Wire.checkBase(Store.base(app));
        // Read before the thread starts. When either is null the service is not told, but the link
        // is still forgotten below.
        String token = Store.token(app);
        new Thread(() -> {
            String msg = "Unlinked.";
            if (base != null && token != null) {
                try {
                    new Wire(base, token).unlink();
                } catch (Wire.HttpError e) {
                    // 401: the service had forgotten this phone already.
                    if (e.status != 401) msg = "Unlinked on this phone; the phone service answered " + e.status + ".";
                } catch (IOException e) {
                    msg = "Unlinked on this phone; the phone service could not be reached.";
                }
            }
            // Reached after any HttpError or IOException too, so the link is dropped and the
            // service stopped here even when the server was not told; done gets true.
            Store.forget(app);
            app.stopService(new Intent(app, LinkService.class));
            String text = msg;
            main.post(() -> answer(done, true, text));
        }, "link-unlink").start();
    }

    // ── Switches ──────────────────────────────────────────────────────────

    /** Turns a switch on (after a prompt, unless Full Control) and asks Android for its grant. */
    void set(String ability, boolean on, Done done) {
        String label = Abilities.label(ability);
        // Turning off needs no prompt or grant. Only the wanted flag changes, and for the screen
        // switch a running LinkService is told to take its hands off.
        if (!on) {
            Store.setWanted(activity, ability, false);
            LinkService s = LinkService.instance;
            if ("screen".equals(ability) && s != null) s.handsOff();
            answer(done, true, label + " is off.");
            return;
        }
        // The wish is saved before Android is asked, so the switch stays wanted while its grant is
        // pending; a refusal clears it again in onPermissionsResult.
        Runnable turnOn = () -> {
            Store.setWanted(activity, ability, true);
            if ("clipboard".equals(ability)) ClipTileService.offerTile(activity);
            grant(ability, done);
        };
        // With Full Control on the prompt is skipped; otherwise a decline reaches done as false,
        // "cancelled".
        if (Store.fullControl(activity)) turnOn.run();
        else ask("Turn on " + label + "?", purpose(ability), "Turn on", turnOn, done);
    }

    /** Asks Android for what Access.granted needs: permissions first, then special access. */
    private void grant(String ability, Done done) {
        String label = Abilities.label(ability);
        // onPermissionsResult lands here again after a successful request, so a switch that still
        // lacks special access carries on below.
        if (Access.granted(activity, ability)) {
            answer(done, true, label + " is on.");
            return;
        }
        List<String> need = new ArrayList<>();
        // Only missing permissions are requested: for messages with READ_SMS already held,
        // SEND_SMS and READ_CONTACTS are asked.
        for (String p : permissions(ability)) if (!Access.has(activity, p)) need.add(p);
        if (!need.isEmpty()) {
            pendingAbility = ability;
            pendingDone = done;
            activity.requestPermissions(need.toArray(new String[0]), REQ);
            return;
        }
        // Reached when the permissions are held but Access.granted still says no.
        if (Arrays.asList(permissions(ability)).contains(Manifest.permission.RECORD_AUDIO)) {
            // The microphone switches work through Listening Mode.
            open(new Intent(activity, ListeningActivity.class));
            answer(done, true, ability.equals("ambient") ? "Turn Listening Mode on in the screen that opened."
                    : label + " works with Listening Mode: turn it on in the screen that opened.");
            return;
        }
        // Any other switch needs special access that only a settings page gives. The answer is ok
        // true, since the user still has to act there.
        open(Access.settingsPage(activity, ability));
        answer(done, true, "Allow " + label + " for this app in the screen that opened.");
    }

    /** The Android permissions each switch needs. */
    private static String[] permissions(String ability) {
        // Switches with no entry here (record, screen, notifications) request nothing, so grant
        // goes straight to their settings page.
        switch (ability) {
            case "clipboard": case "ambient": case "shared": case "codes":
                return new String[] { Manifest.permission.RECORD_AUDIO };
            case "messages":
                return new String[] { Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_CONTACTS };
            case "files":
                // From Android 11 on no runtime permission is requested for files, so grant opens
                // the settings page instead.
                return Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        ? new String[] { Manifest.permission.READ_EXTERNAL_STORAGE } : new String[0];
            default: return new String[0];
        }
    }

    /** What turning a switch on lets assistants do. */
    private static String purpose(String ability) {
        switch (ability) {
            case "clipboard": return "Assistants can put text on this phone's clipboard, and you can send them what you copy.";
            case "ambient": return "Assistants can use what Listening Mode writes down on this phone.";
            case "shared": return "Assistants can use what Listening Mode hears when you share it.";
            case "codes": return "Assistants can see security codes in texts instead of a hidden note.";
            case "record": return "Assistants can ask for a short screen recording. Android asks you each time.";
            case "screen": return "Assistants can read the screen, tap and open apps for you. A notice with Stop shows while they do.";
            case "notifications": return "Assistants can read your recent notifications.";
            case "messages": return "Assistants can read and send texts and look up contacts.";
            case "files": return "Assistants can list and read files in this phone's shared storage.";
            // An unknown id gets an empty prompt body.
            default: return "";
        }
    }

    /** Full Control: assistants may drive apps too. Turning it on needs the owner's OK. */
    void fullControl(boolean on, Done done) {
        // Turning off, or turning on when already on, stores the value with no prompt.
        if (!on || Store.fullControl(activity)) {
            Store.setFullControl(activity, on);
            answer(done, true, on ? "Full Control is on." : "Full Control is off.");
            return;
        }
        ask("Turn on Full Control?",
                "Assistants can drive apps on this phone too, and the phone stops asking you "
                + "before each change. You can turn it off here at any time.", "Turn on", () -> {
            Store.setFullControl(activity, true);
            answer(done, true, "Full Control is on.");
        }, done);
    }

    /** Android answered a permission request; true when it was the flow's. */
    boolean onPermissionsResult(int req, String[] perms, int[] results) {
        // Other request codes belong to MainActivity or HubBridge; false tells the caller to pass
        // them on.
        if (req != REQ) return false;
        String ability = pendingAbility;
        Done done = pendingDone;
        pendingAbility = null;
        pendingDone = null;
        // An empty results array counts as refused.
        boolean all = results.length > 0;
        for (int r : results) all &= r == PackageManager.PERMISSION_GRANTED;
        // With nothing pending, the request came from openScreen or was dropped by newPage, so
        // only the panel is refreshed.
        if (ability == null || done == null) {
            onChange.run();
        } else if (all) {
            grant(ability, done);
        } else {
            Store.setWanted(activity, ability, false);
            answer(done, false, "Android did not allow it, so " + Abilities.label(ability) + " stays off.");
        }
        return true;
    }

    // ── Screens ───────────────────────────────────────────────────────────

    /** Opens the platform screen for one of Bridge.SCREENS. */
    void openScreen(String name) {
        String pkg = activity.getPackageName();
        Intent i;
        switch (name) {
            case "battery":
                // When the app is already exempt the general list opens; otherwise the per-app
                // request screen opens for this package.
                i = batteryFree() ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + pkg));
                break;
            case "assistant": i = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS); break;
            case "app_info": i = Access.appInfo(activity); break;
            case "post_notifications":
                // From Android 13 the runtime permission is asked first, with no screen opened.
                // onPermissionsResult then finds nothing pending and only refreshes the panel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !Access.has(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                    activity.requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ);
                    return;
                }
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
                break;
            case "microphone":
                // The same applies to the microphone: the dialog comes first, and the app info
                // page opens only once the permission is held.
                if (!Access.has(activity, Manifest.permission.RECORD_AUDIO)) {
                    activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQ);
                    return;
                }
                i = Access.appInfo(activity);
                break;
            default: i = Access.settingsPage(activity, name); // notifications, messages, files, screen
        }
        open(i);
    }

    /** Starts a settings screen, falling back to the app's info page where it is missing. */
    private void open(Intent i) {
        try {
            activity.startActivity(i);
        } catch (RuntimeException e) {
            // If the screen does not exist on this device, startActivity throws. The app info page
            // is tried next, and a failure there is swallowed, so the caller gets no exception.
            try { activity.startActivity(Access.appInfo(activity)); } catch (RuntimeException ignored) {}
        }
    }

    // ── Prompts ───────────────────────────────────────────────────────────

    /** The owner declined a prompt: the page gets the real state back. */
    void cancelled() {
        onChange.run();
    }

    /** A native confirm dialog. Exactly one of onOk and onDecline runs; a newer prompt declines an older one. */
    void ask(String title, String body, String okLabel, Runnable onOk, Done onDecline) {
        // A finishing or destroyed activity cannot show a dialog, so the request is declined at
        // once.
        if (activity.isFinishing() || activity.isDestroyed()) {
            onDecline.done(false, "cancelled");
            return;
        }
        // Dismissing the older dialog fires its listener, which declines it because its own flag
        // is still false.
        if (dialog != null) dialog.dismiss();
        // A one-element array lets the lambdas flip the flag; each dialog gets its own.
        boolean[] answered = { false };
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(okLabel, (x, which) -> {
                    // The guard keeps onOk from running twice.
                    if (answered[0]) return;
                    answered[0] = true;
                    onOk.run();
                })
                .setNegativeButton("Not now", null)
                .create();
        // Runs after Not now, Back, an outside tap and the automatic close after OK. After OK the
        // flag is already set, so only unanswered closes decline.
        d.setOnDismissListener(x -> {
            // Clears the field only if no newer dialog has replaced it.
            if (dialog == d) dialog = null;
            if (answered[0]) return;
            answered[0] = true;
            onDecline.done(false, "cancelled");
        });
        dialog = d;
        dialogAnswered = answered;
        d.show();
    }

    // ── Observations ──────────────────────────────────────────────────────

    boolean batteryFree() {
        PowerManager pm = activity.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    boolean defaultAssistant() {
        // From Android 10 the assistant role is checked. Earlier versions compare the voice
        // interaction setting, a component written as package/class, with this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager rm = activity.getSystemService(RoleManager.class);
            return rm != null && rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT)
                    && rm.isRoleHeld(RoleManager.ROLE_ASSISTANT);
        }
        String s = Settings.Secure.getString(activity.getContentResolver(), "voice_interaction_service");
        return s != null && s.startsWith(activity.getPackageName() + "/");
    }

    /**
     * onChange follows every answer, failures included, so the page reloads the real state.
     */
    private void answer(Done done, boolean ok, String message) {
        done.done(ok, message);
        onChange.run();
    }
}
