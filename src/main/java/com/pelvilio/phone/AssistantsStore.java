package com.pelvilio.phone;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvilio.phone.core.Assistants;
import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// The phone's keeper of the agents list.
///
/// The roster itself is installed by the computer and kept in a file; the
/// owner's tweaks on the phone live in preferences. From them (the roster,
/// the owner's tweaks, the mode) we compose the table the listener reads.
final class AssistantsStore {
    private AssistantsStore() {}

    /**
     * One private preferences file holds the owner's tweaks: the keys "mode", "custom", "off" and
     * "trained".
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("assistants", Context.MODE_PRIVATE);
    }

    /// Where the roster lives on disk, in app-private storage.
    static File rosterFile(Context c) {
        return new File(c.getFilesDir(), "assistants/roster.json");
    }

    private static List<Assistants.Bot> cached;
    /**
     * -1 matches neither a real mtime nor the 0 used for "no file". Both fields are read and
     * written under the class lock in roster() and save().
     */
    private static long seenMtime = -1;

    /// The installed roster, from disk: empty if none was ever saved or the
    /// file does not parse. Cached by the file's mtime, so a new write is
    /// picked up on the next read.
    static synchronized List<Assistants.Bot> roster(Context c) {
        File f = rosterFile(c);
        // 0 stands for "no file".
        long mtime = f.isFile() ? f.lastModified() : 0;
        // Reparse on the first call or whenever the mtime moved. A deleted file drops the mtime to
        // 0, which yields an empty roster.
        if (cached == null || mtime != seenMtime) {
            seenMtime = mtime;
            // Start from an empty list, so a parse failure leaves "no agents" rather than the
            // previous roster.
            cached = new ArrayList<>();
            // seenMtime is already updated at this point. A file that fails to parse is therefore
            // not retried until its mtime changes.
            if (mtime != 0) {
                try {
                    Object parsed = Json.parse(new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8));
                    cached = Assistants.parse(parsed);
                } catch (Exception e) {
                    // Only the exception's class name is logged, never the file's contents.
                    Diag.w("assistants roster unreadable", e.getClass().getSimpleName());
                }
            }
        }
        return cached;
    }

    /// Whether any agents are installed.
    static boolean active(Context c) {
        return !roster(c).isEmpty();
    }

    /// Persist a roster and drop the cache, so the next read reparses.
    ///
    /// Atomic by rename: a half-written roster must not become "no roster".
    /// Returns false when nothing changed, so saving the same roster again
    /// does not announce a change.
    static synchronized boolean save(Context c, Object roster) {
        // A roster with no agents is refused, because saving one would turn active() false.
        if (Assistants.parse(roster).isEmpty()) return false; // never strand ourselves
        try {
            File f = rosterFile(c);
            // The temp file sits beside the target, so the rename stays within one directory.
            File tmp = new File(f.getPath() + ".tmp");
            File dir = f.getParentFile();
            if (dir != null && !dir.isDirectory()) dir.mkdirs();
            String json = Json.write(roster);
            // If the serialized text matches the file exactly, nothing is written and no change is
            // announced.
            if (f.isFile() && new String(java.nio.file.Files.readAllBytes(f.toPath()), java.nio.charset.StandardCharsets.UTF_8).equals(json)) return false;
            java.nio.file.Files.write(tmp.toPath(), json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            // If the rename fails, the old file and the cache stay as they were.
            if (!tmp.renameTo(f)) return false;
            // Clearing the cache forces a reparse even if the new file happens to carry the same
            // mtime as the old one.
            cached = null;
            changed();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /// Catch a roster file that changed without a save through this class.
    /// There is no event for that, so it checks the mtime, at most every
    /// three seconds.
    static void checkForChange(Context c) {
        long now = System.currentTimeMillis();
        // lastCheck starts at 0, so the first call always looks at the file.
        if (now - lastCheck < 3_000) return;
        lastCheck = now;
        File f = rosterFile(c);
        long mtime = f.isFile() ? f.lastModified() : 0; // see roster(): 0 means no file
        if (mtime == seenMtime) return;
        // roster() records the new mtime, so the same change is announced only once.
        roster(c); // reload so the cache belongs to THIS file
        changed();
    }

    private static long lastCheck;

    /// Something this class answers for moved: bump the config revision and
    /// tell the store. Every setter below changes the table, so every setter
    /// below comes through here.
    static void changed() {
        // Both steps run on every change: the revision bump and then Store.changed().
        HubService.configRevision.incrementAndGet();
        Store.changed();
    }

    static String mode(Context c) {
        return prefs(c).getString("mode", "name");
    }

    static void setMode(Context c, String mode) {
        // Anything other than "model" is stored as "name", so mode() only ever returns one of
        // those two.
        prefs(c).edit().putString("mode", "model".equals(mode) ? "model" : "name").apply();
        changed();
    }

    // Per-phrase tweaks ride in one json pref each. A corrupt one reads as
    // empty.
    static Map<String, Object> obj(Context c, String key) {
        try {
            Object o = Json.parse(prefs(c).getString(key, "{}"));
            // JSON that is not an object also reads as empty. The setters edit the returned map
            // and write it back whole.
            if (o instanceof Map) return (Map<String, Object>) o;
        } catch (RuntimeException ignored) {}
        return new HashMap<>();
    }

    static Map<String, String> custom(Context c) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Object> e : obj(c, "custom").entrySet())
            if (e.getValue() instanceof String) out.put(e.getKey(), (String) e.getValue());
        return out;
    }

    static void setCustom(Context c, String botKey, String text) {
        Map<String, Object> all = obj(c, "custom");
        String t = Assistants.cleanCustom(text);
        // If cleaning leaves the text empty, the custom text is removed rather than stored empty.
        if (t.isEmpty()) all.remove(botKey); else all.put(botKey, t);
        prefs(c).edit().putString("custom", Json.write(all)).apply();
        changed();
    }

    /// Phrases the owner switched off. Absent means on.
    static Set<String> off(Context c) {
        // The set is copied because the set returned by getStringSet must not be modified.
        return new HashSet<>(prefs(c).getStringSet("off", new HashSet<>()));
    }

    static void setOn(Context c, String botKey, boolean on) {
        Set<String> all = off(c);
        if (on) all.remove(botKey); else all.add(botKey);
        prefs(c).edit().putStringSet("off", all).apply();
        changed();
    }

    /// The trained settings per phrase: the stored phrase plus its threshold
    /// and boost. Entries missing either number are skipped.
    static Map<String, Assistants.Trained> trained(Context c) {
        Map<String, Assistants.Trained> out = new HashMap<>();
        for (Map.Entry<String, Object> e : obj(c, "trained").entrySet()) {
            if (!(e.getValue() instanceof Map)) continue;
            Map<?, ?> v = (Map<?, ?>) e.getValue();
            // The phrase defaults to "" when it is missing. Only the two numbers decide whether an
            // entry is kept.
            Object t = v.get("threshold"), b = v.get("boost");
            if (t instanceof Number && b instanceof Number)
                out.put(e.getKey(),
                    new Assistants.Trained(Json.str(v, "phrase", ""),
                        ((Number) t).doubleValue(), ((Number) b).doubleValue()));
        }
        return out;
    }

    /// Set or clear one phrase's training (null clears, like setCustom's empty).
    static void setTrained(Context c, String botKey, String trainedPhrase,
                           double threshold, double boost) {
        Map<String, Object> all = obj(c, "trained");
        // The trained phrase is stored under "phrase". A null clears the whole entry, and threshold
        // and boost are then ignored.
        if (trainedPhrase == null) all.remove(botKey);
        else all.put(botKey, Json.map("phrase", trainedPhrase,
            "threshold", threshold, "boost", boost));
        prefs(c).edit().putString("trained", Json.write(all)).apply();
        changed();
    }

    /// The installed roster plus Dot, when Dot is enabled and the roster
    /// does not already carry one.
    static List<Assistants.Bot> withDot(Context c) {
        List<Assistants.Bot> out = new ArrayList<>(roster(c));
        boolean hasDot = false;
        // Dot is detected by the kind "dot" alone, whatever its name.
        for (Assistants.Bot b : out) if ("dot".equals(b.kind)) hasDot = true;
        if (!hasDot && VoiceHub.dotEnabled(c))
            out.add(new Assistants.Bot(null, "Dot", "", "chatgpt", "dot", null, Long.MAX_VALUE, 0));
        return out;
    }

    static List<Assistants.Named> named(Context c) {
        return Assistants.name(withDot(c), mode(c), custom(c));
    }

    /// The single place the roster, mode, custom names, switches and training
    /// become the one table, and so the single place their diagnostics come
    /// from. The wake words are logged whenever they differ from the last log.
    private static String loggedSig = "";
    static Hub.Settings table(Context c, boolean managed) {
        List<Assistants.Named> list = named(c);
        // Example signature: "mode=name | hey sam -> thread:42 | dot -> dot". Only thread bots
        // carry their thread id.
        StringBuilder sig = new StringBuilder("mode=").append(mode(c));
        for (Assistants.Named n : list)
            sig.append(" | ").append(n.phrase).append(" -> ")
                .append(n.bot.kind)
                .append("thread".equals(n.bot.kind) ? ":" + n.bot.threadId : "");
        // Logging only on a change keeps repeated table builds from flooding the log.
        if (!sig.toString().equals(loggedSig)) {
            loggedSig = sig.toString();
            Diag.i("assistants wake words", loggedSig);
        }
        return Assistants.table(managed, list, off(c), trained(c));
    }
}
