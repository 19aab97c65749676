/*
 * Turns a loosely typed voice scheme, given as maps from parsed JSON, into immutable Profile and
 * Settings values. Any voice a provider cannot speak is dropped or replaced by a default. resolve
 * picks a profile for an incoming assistant message in this order: thread, family,
 * assistant-native, default. If the chosen paid provider has no key according to the Keys
 * callback, it switches to a Kokoro voice. appVoice applies a similar Kokoro fallback for in-app
 * playback and passes a paid provider through only when appPassThrough is on and a key exists.
 * VoiceRule's own methods are static and keep no state between calls.
 */
package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Voice rule: JSON -> immutable Profile, conversation matching, provider
 * fallback and app-player voice selection. Presentation stays in the
 * Activity.
 */
public final class VoiceRule {

    private VoiceRule() {}

    public static final String DEFAULT_KOKORO = "af_heart";

    /** The chosen voice for one scope: provider plus a voice the provider can speak. */
    public static final class Profile {
        public final String provider;
        public final String voice;
        public final double speed; // 0.7..1.5, 2dp

        public Profile(String provider, String voice, double speed) {
            this.provider = provider;
            this.voice = voice;
            this.speed = speed;
        }

        @Override public boolean equals(Object o) {
            if (!(o instanceof Profile)) return false;
            Profile p = (Profile) o;
            // Speed is compared exactly, which works because speed() rounds every parsed value to
            // two decimals.
            return provider.equals(p.provider) && voice.equals(p.voice) && speed == p.speed;
        }

        @Override public int hashCode() {
            // Speed is left out of the hash, so profiles that differ only in speed collide, but
            // equals still tells them apart, so this stays consistent with equals.
            return provider.hashCode() * 31 + voice.hashCode();
        }

        @Override public String toString() {
            return provider + ":" + voice + "@" + speed;
        }
    }

    /** The whole persisted scheme, already normalized. */
    public static final class Settings {
        public final Profile dflt;
        public final Map<String, Profile> byFamily;
        public final Map<String, Profile> byThread;
        /**
         * Built by normalize as true unless the input says false, while appPassThrough needs an
         * explicit true.
         */
        public final boolean matchAssistant;
        public final boolean appPassThrough;

        Settings(Profile dflt, Map<String, Profile> byFamily,
                 Map<String, Profile> byThread, boolean matchAssistant,
                 boolean appPassThrough) {
            this.dflt = dflt;
            this.byFamily = byFamily;
            this.byThread = byThread;
            this.matchAssistant = matchAssistant;
            this.appPassThrough = appPassThrough;
        }
    }

    public static final Profile DEFAULT_PROFILE = new Profile("kokoro", DEFAULT_KOKORO, 1.0);
    /**
     * A single id is a two-letter lowercase prefix, an underscore and a name of up to 20
     * characters, with an optional second segment of up to 12; "af_heart" matches.
     */
    private static final Pattern KOKORO_ID = Pattern.compile("^[a-z]{2}_[a-z0-9]{1,20}(?:_[a-z0-9]{1,12})?$");
    /**
     * A blend joins two or three ids with '+', so something like "af_heart+bf_x" is accepted here
     * but not by KOKORO_ID.
     */
    private static final Pattern KOKORO_BLEND =
            Pattern.compile("^[a-z]{2}_[a-z0-9_]{1,30}(?:\\+[a-z]{2}_[a-z0-9_]{1,30}){1,2}$");
    private static final Pattern ELEVEN_ID = Pattern.compile("^[A-Za-z0-9]{8,40}$");
    private static final Pattern XAI_CUSTOM = Pattern.compile("^[A-Za-z0-9_-]{6,64}$");
    private static final Pattern THREAD_ID = Pattern.compile("^thr_[A-Za-z0-9_-]{1,64}$");
    private static final Set<String> OPENAI = new HashSet<>(Arrays.asList(
            "marin", "cedar", "alloy", "ash", "ballad", "coral", "echo", "fable",
            "nova", "onyx", "sage", "shimmer", "verse"));
    private static final Set<String> XAI = new HashSet<>(Arrays.asList(
            "eve", "ara", "leo", "rex", "sal", "carina", "zagan", "helix", "orion",
            "luna", "iris", "altair", "zenith", "perseus", "helios", "lux",
            "kepler", "rigel", "cosmo", "celeste", "ursa", "sirius", "lumen",
            "castor", "naksh", "atlas", "aurora", "liora"));
    public static final List<String> PROVIDERS = Arrays.asList("kokoro", "openai", "xai", "elevenlabs");
    public static final List<String> FAMILIES = Arrays.asList("claude", "gpt", "grok", "other");

    /** Trimmed Kokoro id (single OR blended), or DEFAULT_KOKORO if invalid. */
    static String kokoro(String v) {
        // A null input becomes "", which fails both patterns, so it yields DEFAULT_KOKORO.
        String s = v == null ? "" : v.trim();
        // The 64-character cap matters mainly for blends, which the pattern alone allows to run
        // longer.
        if (s.length() > 64 || !(KOKORO_ID.matcher(s).matches() || KOKORO_BLEND.matcher(s).matches()))
            return DEFAULT_KOKORO;
        return s;
    }

    /**
     * A voice id the given provider can actually speak, or null if it cannot
     * (rejects a garbage id rather than persisting it).
     */
    static String voiceFor(String provider, Object v) {
        String s = v instanceof String ? ((String) v).trim() : "";
        switch (provider) {
            case "kokoro":
                // kokoro() returns either its trimmed input or DEFAULT_KOKORO, so equality with s
                // means s was valid; blank input defaults rather than being rejected.
                return s.isEmpty() ? DEFAULT_KOKORO : (kokoro(s).equals(s) ? s : null);
            case "openai":
                // Matching ignores case and stores the lowercase form, so "Nova" becomes "nova".
                return s.isEmpty() ? "marin"
                        : (OPENAI.contains(s.toLowerCase(Locale.ROOT)) ? s.toLowerCase(Locale.ROOT) : null);
            case "xai":
                if (s.isEmpty()) return "eve";
                // Built-in names are lowercased, e.g. "Eve" to "eve"; anything else is kept as
                // typed only if it fits the 6 to 64 character custom-id pattern.
                return XAI.contains(s.toLowerCase(Locale.ROOT)) ? s.toLowerCase(Locale.ROOT)
                        : (XAI_CUSTOM.matcher(s).matches() ? s : null);
            case "elevenlabs":
                // There is no default here: a blank id fails the 8 to 40 character pattern, so the
                // whole profile is rejected.
                return ELEVEN_ID.matcher(s).matches() ? s : null;
            default:
                return null;
        }
    }

    static double speed(Object v) {
        // Non-numbers, NaN and infinities all fall back to 1.0.
        double x = v instanceof Number && Double.isFinite(((Number) v).doubleValue()) ? ((Number) v).doubleValue() : 1.0;
        // Clamps, then rounds to two decimals: 2.0 gives 1.5, 0.5 gives 0.7 and 1.234 gives 1.23.
        double c = Math.min(1.5, Math.max(0.7, x));
        return Math.round(c * 100.0) / 100.0;
    }

    public static Profile profile(Object v) {
        if (!(v instanceof Map)) return null;
        Map<?, ?> m = (Map<?, ?>) v;
        Object pv = m.get("provider");
        // The membership check runs before the cast, so a non-string or unlisted provider makes
        // the result null.
        if (!(pv instanceof String) || !PROVIDERS.contains(pv)) return null;
        String provider = (String) pv;
        String voice = voiceFor(provider, m.get("voice"));
        // A voice that voiceFor rejects drops the whole profile, so callers see null and keep
        // their own fallback.
        return voice == null ? null : new Profile(provider, voice, speed(m.get("speed")));
    }

    @SuppressWarnings("unchecked")
    public static Settings normalize(Object incoming) {
        // Input that is not a map is treated as empty, which produces DEFAULT_PROFILE, no
        // overrides, matchAssistant on and appPassThrough off.
        Map<String, Object> s = incoming instanceof Map ? (Map<String, Object>) incoming : new LinkedHashMap<String, Object>();
        Map<String, Profile> byFamily = new LinkedHashMap<>();
        Object fam = s.get("byFamily");
        if (fam instanceof Map) {
            // The loop walks FAMILIES rather than the input, so unknown family keys are ignored
            // and the result order is fixed.
            for (String f : FAMILIES) {
                Profile p = profile(((Map<String, Object>) fam).get(f));
                if (p != null) byFamily.put(f, p);
            }
        }
        Map<String, Profile> byThread = new LinkedHashMap<>();
        Object thr = s.get("byThread");
        if (thr instanceof Map) {
            // The entries are copied into a list so subList can take the newest tail; with 250
            // entries, indices 50 to 249 are examined.
            List<Map.Entry<String, Object>> e = new ArrayList<>(((Map<String, Object>) thr).entrySet());
            // Keep only the last 200 entries in insertion order.
            for (Map.Entry<String, Object> en : e.subList(Math.max(0, e.size() - 200), e.size())) {
                Profile p = profile(en.getValue());
                // Invalid entries inside the 200-entry window are dropped and not replaced by
                // older ones, so fewer than 200 may remain.
                if (THREAD_ID.matcher(en.getKey()).matches() && p != null) byThread.put(en.getKey(), p);
            }
        }
        Profile dflt = profile(s.get("default"));
        return new Settings(dflt == null ? DEFAULT_PROFILE : dflt, byFamily, byThread,
                !Boolean.FALSE.equals(s.get("matchAssistant")),   // match unless explicitly off
                Boolean.TRUE.equals(s.get("appPassThrough")));    // strict: only explicit true
    }

    /** Family of the assistant that owns a chat, falling back to the model name. */
    public static String family(String assistant, String model) {
        // The assistant name wins unless it is blank; with both inputs null the result is "other".
        String hay = ((assistant == null || assistant.trim().isEmpty()) ? (model == null ? "" : model) : assistant)
                .toLowerCase(Locale.ROOT);
        // The checks run in order, so overlaps resolve to the earlier family: "grok-gpt" gives
        // grok, and "openai-fable" gives claude.
        if (hay.matches("(?s).*(grok|xai).*")) return "grok";
        if (hay.matches("(?s).*(claude|anthropic|opus|sonnet|haiku|fable).*")) return "claude";
        if (hay.matches("(?s).*(codex|openai|gpt|chatgpt).*")) return "gpt";
        return "other";
    }

    /** A key oracle: asked per provider whether the user has a working key. */
    public interface Keys { boolean configured(String provider); }

    public static final class Resolved {
        /** The profile to speak with. */
        public final Profile profile;
        /** "thread" | "family" | "assistant-native" | "default" | "fallback-no-key". */
        public final String reason;
        /** non-null on fallback-no-key: the provider we could not honor. */
        public final String wanted;
        Resolved(Profile p, String reason, String wanted) {
            this.profile = p; this.reason = reason; this.wanted = wanted;
        }
    }

    /**
     * Pick the profile for an arriving assistant message and handle fallback.
     * Order: explicit thread choice > family default > matching assistant's
     * native voice > default. Keyless paid choice -> Kokoro.
     */
    public static Resolved resolve(Settings s, String threadId, String fam, Keys keys) {
        Profile p;
        String reason;
        if (threadId != null && s.byThread.containsKey(threadId)) {
            p = s.byThread.get(threadId); reason = "thread";
        } else if (fam != null && s.byFamily.containsKey(fam)) {
            p = s.byFamily.get(fam); reason = "family";
        } else if (fam != null && s.matchAssistant) {
            // Only gpt and grok map to a native provider; claude and other fall through to the
            // default.
            String np = "gpt".equals(fam) ? "openai" : "grok".equals(fam) ? "xai" : null;
            // An unkeyed native provider falls back to the default quietly, with reason "default"
            // rather than fallback-no-key.
            if (np != null && keys.configured(np)) {
                // The native voice takes its speed from the default profile.
                p = new Profile(np, "openai".equals(np) ? "marin" : "eve", s.dflt.speed);
                reason = "assistant-native";
            } else { p = null; reason = "default"; }
        } else { p = null; reason = "default"; }
        if (p == null) p = s.dflt;
        // Kokoro needs no key, so it is returned as chosen.
        if ("kokoro".equals(p.provider) || keys.configured(p.provider))
            return new Resolved(p, reason, null);
        return new Resolved(new Profile("kokoro",
                "kokoro".equals(s.dflt.provider) ? s.dflt.voice : DEFAULT_KOKORO, p.speed),
                "fallback-no-key", p.provider);
    }

    /** App playback voice: on the phone with Kokoro, or passed through to a keyed paid provider. */
    public static final class AppVoice {
        public final boolean onPhone;
        public final Profile profile;
        AppVoice(boolean onPhone, Profile p) { this.onPhone = onPhone; this.profile = p; }
    }

    /**
     * chosen is dereferenced at once, so it must be non-null; a Resolved.profile fits.
     */
    public static AppVoice appVoice(Settings s, Profile chosen, Keys keys) {
        if ("kokoro".equals(chosen.provider))
            return new AppVoice(true, chosen);
        // Pass-through needs both the setting and a configured key; either one missing sends
        // playback to the phone.
        if (s.appPassThrough && keys.configured(chosen.provider))
            return new AppVoice(false, chosen);
        // Uses the same Kokoro voice choice as resolve's fallback and keeps the chosen speed.
        return new AppVoice(true, new Profile("kokoro",
                "kokoro".equals(s.dflt.provider) ? s.dflt.voice : DEFAULT_KOKORO, chosen.speed));
    }
}
