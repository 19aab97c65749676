package com.pelvilio.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.LogBook;
import com.pelvilio.phone.core.Wire;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's state: link persistence in prefs, the ability "wanted" map, an in-memory status for
 * the screen to render, and a change event so the UI updates whenever any service moves the link.
 */
final class Store {

    private Store() {}

    private static final String PREFS = "link";
    /**
     * Listeners always run on the main thread, whichever thread called changed().
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final CopyOnWriteArrayList<Runnable> LISTENERS = new CopyOnWriteArrayList<>();

    /** In-memory status line for the screen. */
    static volatile String status = "";
    /**
     * Updated only when setStatus is passed contact=true.
     */
    static volatile long lastContactMs;

    static SharedPreferences p(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── Link ──────────────────────────────────────────────────────────────
    static String base(Context c) {
        return p(c).getString("base", Wire.DEFAULT_BASE);
    }
    static void setBase(Context c, String base) {
        p(c).edit().putString("base", base).apply();
    }

    /** The bearer. Stored sealed by TokenVault, read once and held in memory. Never logged either way. */
    private static volatile String tokenCache;

    /**
     * static synchronized locks Store.class, the same lock saveLink and forget take to set
     * tokenCache.
     */
    static synchronized String token(Context c) {
        if (tokenCache != null) return tokenCache;
        SharedPreferences p = p(c);
        String enc = p.getString("token_enc", null);
        if (enc != null) {
            try { tokenCache = TokenVault.open(enc); return tokenCache; }
            catch (Exception e) {
                // A blob that cannot be opened is useless. Drop it rather than serving a broken token.
                p.edit().remove("token_enc").commit();
                // Once the blob is removed and no plaintext token exists, linked() reads false.
                return null;
            }
        }
        // Migration: a token that never got sealed. Seal it now and drop the plaintext. The encrypt
        // failing is survivable- it works this run and is retried next launch.
        String legacy = p.getString("token", null);
        if (legacy == null) return null;
        try { p.edit().putString("token_enc", TokenVault.seal(legacy)).remove("token")
                .remove("token_plain_fallback").commit(); }
        catch (Exception e) { p.edit().putBoolean("token_plain_fallback", true).apply(); }
        return tokenCache = legacy;
    }
    static String account(Context c) {
        return p(c).getString("account", "");
    }
    static String deviceId(Context c) {
        return p(c).getString("device_id", "");
    }

    /** Clamped to 5-60 when saved. */
    static int pollWait(Context c) {
        // Defaults to 25 when nothing has been saved.
        return p(c).getInt("poll_wait", 25);
    }
    static boolean linked(Context c) {
        return token(c) != null;
    }

    // ── Permission state ──

    static boolean dotGranted(Context c) {
        return p(c).getBoolean("dot_granted", false);
    }
    static void setDotGranted(Context c, boolean v) {
        // Writes and notifies only on an actual change, so repeated calls don't wake listeners.
        if (dotGranted(c) != v) {
            p(c).edit().putBoolean("dot_granted", v).apply();
            changed();
        }
    }

    /** True when the user has turned the link off. Off by default. */
    static boolean linkOff(Context c) {
        return p(c).getBoolean("link_off", false);
    }
    static void setLinkOff(Context c, boolean v) {
        // commit(), not apply(): the choice is on disk before anything reads it again.
        p(c).edit().putBoolean("link_off", v).commit();
        changed();
    }

    /** Fresh link: stores the sealed token, device id, account and poll wait, and turns the link back on. */
    static void saveLink(Context c, String token, String deviceId, String account, int pollWait) {
        SharedPreferences.Editor e = p(c).edit();
        try { e.putString("token_enc", TokenVault.seal(token)).remove("token").remove("token_plain_fallback"); }
        catch (Exception ke) {
            // Sealing failed: link anyway with the plaintext token, and the next launch retries the seal.
            e.putString("token", token).remove("token_enc").putBoolean("token_plain_fallback", true);
        }
        e.putString("device_id", deviceId)
         .putString("account", account)
         .putBoolean("link_off", false)          // enrolling again is a decision to use this phone
         // Clamped here as well. The client is the one sleeping on this value.
         .putInt("poll_wait", Math.max(5, Math.min(60, pollWait)));
        e.commit();
        // The cache is set after the commit and under token()'s lock, so a concurrent read sees
        // either the old token or the new one.
        synchronized (Store.class) { tokenCache = token; }
        changed();
    }
    static void forget(Context c) {
        SharedPreferences.Editor e = p(c).edit()
                .remove("token").remove("token_enc").remove("token_plain_fallback")
                .remove("device_id").remove("account").remove("dot_granted");
        // Wanted flags too: a toggle that reads ON over a link that is gone is wrong.
        for (String a : Abilities.ALL) e.putBoolean("want_" + a, false);
        e.commit();
        synchronized (Store.class) { tokenCache = null; }
        // The key goes only after the prefs holding sealed tokens are cleared.
        TokenVault.dropKey();
        NotifListener.clearRing();
        status = "";
        changed();
    }

    // ── Full control ───────────────────────────────────────────────────────
    /** The "let assistants drive apps too" switch. Off by default. */
    static boolean fullControl(Context c) {
        return p(c).getBoolean("full_control", false);
    }
    static void setFullControl(Context c, boolean on) {
        p(c).edit().putBoolean("full_control", on).apply();
        changed();
    }

    // ── Ability wanted set ────────
    static boolean wanted(Context c, String ability) {
        return p(c).getBoolean("want_" + ability, false);
    }
    static void setWanted(Context c, String ability, boolean on) {
        // commit() writes synchronously, so StopReceiver's change is on disk before anything reads
        // it again.
        p(c).edit().putBoolean("want_" + ability, on).commit();
        // Turning notifications off must take what they left behind with it.
        if (!on && "notifications".equals(ability)) NotifListener.clearRing();
        changed();
    }

    // ── Status / listener events ────────────────────────────────────────────
    static void setStatus(String line, boolean contact) {
        status = line;
        if (contact) lastContactMs = System.currentTimeMillis();
        changed();
    }
    /** Register a UI callback fired when any service moves the link. */
    static void listen(Runnable r) { LISTENERS.add(r); }
    static void unlisten(Runnable r) { LISTENERS.remove(r); }
    static void changed() {
        // CopyOnWriteArrayList lets a listener call listen or unlisten during this loop without an
        // error.
        MAIN.post(() -> { for (Runnable r : LISTENERS) r.run(); });
    }

    // ── request log ──────────────────────────────────────────────────────
    /** Record of requests this device handled, persisted to requests.log so it survives a restart. */
    private static LogBook log;

    /**
     * The log is loaded from disk once per process. A missing or unreadable file leaves an empty
     * log.
     */
    static synchronized LogBook log(Context c) {
        if (log == null) {
            log = new LogBook();
            File f = new File(c.getApplicationContext().getFilesDir(), "requests.log");
            try {
                if (f.exists()) log.load(new String(
                        Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {}
        }
        return log;
    }

    static void addLog(Context c, LogBook.Entry e) {
        LogBook l = log(c);
        l.add(e);
        // Write-then-rename, so a kill mid-write does not leave a truncated log.
        File dir = c.getApplicationContext().getFilesDir();
        File tmp = new File(dir, "requests.log.tmp");
        boolean written = false;
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(l.save().getBytes(StandardCharsets.UTF_8));
            written = true;
        } catch (Exception ignored) {}
        // The rename replaces requests.log in one step, so a reader sees either the old file or
        // the new one. A failed write keeps the old file.
        if (written) tmp.renameTo(new File(dir, "requests.log"));
        changed();
    }
}
