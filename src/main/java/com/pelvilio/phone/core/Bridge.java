package com.pelvilio.phone.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The {@code aug} bridge — the JavaScript interface the web app calls.
 * PURE: parses, validates and serialises.
 *
 * <p>Every call carries the nonce minted for that page load, and a stale
 * or absent one is refused. Only the methods listed in {@link #METHODS}
 * are accepted. {@link #clean} tells whether an object carries a
 * secret-shaped field anywhere inside it.
 *
 * <p>Wire shape: JS → native is
 * {@code {"v":1,"id":N,"n":"&lt;nonce&gt;","method":"…","params":{…}}};
 * native → JS is exactly one of {@code {"v":1,"id":N,"ok":true,"result":…}}
 * or {@code {"v":1,"id":N,"ok":false,"error":{"code":"…","message":"…"}}}.
 */
public final class Bridge {

    public static final int VERSION = 1;
    /** The bridge generation a page can ask for. */
    public static final String HELLO = "aug-phone-bridge/1";
    /** Hard cap on a request body. */
    public static final int MAX_REQUEST_CHARS = 64 * 1024;

    /** The complete method surface. {@link #parse} refuses anything not
     *  on this list. */
    public static final List<String> METHODS = Collections.unmodifiableList(Arrays.asList(
        "hello",
        "state.get",
        "switch.set",
        "full_control.set",
        "permission.open",
        "link.pair",
        "link.unlink",
        "models.list",
        "models.download",
        "models.cancel",
        "models.remove",
        "models.start",
        "models.stop",
        "models.add",
        "models.wifi_only",
        "signin.google",
        "settings.native",
        "hub.dot",
        "hub.state",
        "hub.sync",
        "hub.enable",
        "hub.screen_off",
        "hub.train",
        "hub.test",
        "hub.encode",
        "hub.session.adopt",
        "hub.capture.ack",
        "hub.session.end",
        "hub.session.ready",
        "hub.session.state",
        "voice.state",
        "voice.download",
        "voice.cancel",
        "voice.sync",
        "voice.preview"
    ));

    /** Platform screens a switch or a button can open. Closed list. */
    public static final List<String> SCREENS = Collections.unmodifiableList(Arrays.asList(
        "notifications", "messages", "files", "screen", "battery",
        "assistant", "app_info",
        "post_notifications",
        "microphone"
    ));

    /** Model folder ids the bridge will accept: no traversal, no
     *  separators. */
    private static final Pattern MODEL_ID = Pattern.compile("^[A-Za-z0-9._-]{1,80}$");

    /** Secret-shaped field names that {@link #clean} rejects. */
    public static final List<String> NEVER_KEYS = Collections.unmodifiableList(Arrays.asList(
        "token", "access_token", "refresh_token", "api_key", "key",
        "password", "secret", "verifier", "ticket"
    ));

    /**
     * No instances; everything here is static.
     */
    private Bridge() {}

    // ── Requests ─────────────────────────────────────────────────────

    /**
     * Parsed and validated. Checks run in order: shape first, then
     * version, then nonce — the nonce check happens before the method is
     * even looked at.
     */
    public static Request parse(String body, String expectedNonce)
            throws Refused {
        if (body == null) throw new Refused(0, "bad_request", "empty");
        // Size is checked before parsing, so an oversized body never reaches the JSON parser.
        if (body.length() > MAX_REQUEST_CHARS) {
            throw new Refused(0, "too_large", "request too large");
        }
        Map<String, Object> req;
        // Any runtime failure in parsing becomes bad_request. The id is not known yet, so the
        // refusal carries id 0.
        try {
            req = Json.parseObject(body);
        } catch (RuntimeException e) {
            throw new Refused(0, "bad_request", "not JSON");
        }
        // An absent id reads as -1 and is refused. Refusals before this point, and this one,
        // answer to id 0, since no usable id exists.
        long id = Json.num(req, "id", -1);
        if (id < 1 || id > Integer.MAX_VALUE) {
            throw new Refused(0, "bad_request", "id must be a positive integer");
        }
        // An absent "v" reads as -1, so it fails here too.
        if (Json.num(req, "v", -1) != VERSION) {
            throw new Refused(id, "bad_version", "this app speaks bridge version "
                + VERSION);
        }
        // A null expected nonce refuses every request. Because this runs before the method lookup,
        // a stale page gets bad_nonce even for an unknown method.
        if (expectedNonce == null || !expectedNonce.equals(Json.str(req, "n", ""))) {
            throw new Refused(id, "bad_nonce",
                "this page load's bridge key is missing or old");
        }
        String method = Json.str(req, "method", "");
        if (!METHODS.contains(method)) {
            throw new Refused(id, "unknown_method", "unknown method");
        }
        Object p = req.get("params");
        // An absent "params" is allowed and becomes an empty map. A present non-object, such as a
        // list or a string, is refused.
        if (!(p == null || p instanceof Map)) {
            throw new Refused(id, "bad_params", "params must be an object");
        }
        Map<String, Object> params = p == null ? new LinkedHashMap<>()
            : (Map<String, Object>) p;
        // Per-method checks run only after the method is known to be on the list.
        check(id, method, params);
        return new Request(id, method, params);
    }

    /** Per-method shape checks. */
    private static void check(long id, String method, Map<String, Object> p)
            throws Refused {
        switch (method) {
            case "switch.set" -> {
                String name = Json.str(p, "name", "");
                // Only names listed in Abilities.ALL are accepted.
                if (!Arrays.asList(Abilities.ALL).contains(name)) {
                    throw new Refused(id, "bad_params", "unknown switch");
                }
                // The instanceof test refuses an absent value and the string "true"; only a real
                // JSON boolean passes.
                if (!(p.get("on") instanceof Boolean)) {
                    throw new Refused(id, "bad_params", "on must be true or false");
                }
            }
            case "full_control.set", "models.wifi_only", "hub.enable",
                 "hub.dot", "hub.screen_off", "hub.test" -> {
                if (!(p.get("on") instanceof Boolean)) {
                    throw new Refused(id, "bad_params", "on must be true or false");
                }
            }
            case "hub.train", "hub.encode" -> {
                // hub.encode shares the phrase rule but takes no id.
                if ("hub.train".equals(method)
                        && !WakeWords.WAKE_ID.matcher(Json.str(p, "id", "")).matches()) {
                    throw new Refused(id, "bad_params", "bad wake word id");
                }
                String phrase = Json.str(p, "phrase", "");
                // A whitespace-only phrase is refused. The 40 limit counts UTF-16 chars of the
                // untrimmed phrase.
                if (phrase.trim().isEmpty() || phrase.length() > 40) {
                    throw new Refused(id, "bad_params",
                        "phrase must be 1 to 40 characters");
                }
            }
            case "permission.open" -> {
                if (!SCREENS.contains(Json.str(p, "name", ""))) {
                    throw new Refused(id, "bad_params", "unknown screen");
                }
            }
            case "link.pair" -> {
                // A null from normalise means the code is not acceptable.
                if (PairCode.normalise(Json.str(p, "code", "")) == null) {
                    throw new Refused(id, "bad_code",
                        "Codes have 8 letters and numbers, like K7QM-2XRD.");
                }
            }
            case "voice.sync", "hub.sync" -> {
                if (!(p.get("settings") instanceof Map)) {
                    throw new Refused(id, "bad_params", "settings must be an object");
                }
            }
            // models.cancel and models.stop are not in this case, so their params are not checked
            // here.
            case "models.download", "models.remove", "models.start" -> {
                if (!MODEL_ID.matcher(Json.str(p, "id", "")).matches()) {
                    throw new Refused(id, "bad_params", "bad model id");
                }
            }
            case "models.add" -> {
                if (!ModelCatalog.validRepo(Json.str(p, "repo", ""))) {
                    throw new Refused(id, "bad_params", "Use the form owner/model.");
                }
            }
            // matches() tests the whole string, so "en_us_amy" passes and an absent voice ("")
            // fails. An absent text is "" and passes.
            case "voice.preview" -> {
                // A voice id is short, lowercase and underscored; the
                // sample sentence is short.
                if (!Json.str(p, "voice", "").matches("[a-z]{2}_[a-z0-9_+]{1,64}")) {
                    throw new Refused(id, "bad_params", "bad voice");
                }
                if (Json.str(p, "text", "").length() > 200) {
                    throw new Refused(id, "bad_params", "text too long");
                }
            }
            default -> {
                // The remaining methods take no params worth checking.
            }
        }
    }

    // ── Responses ────────────────────────────────────────────────────

    public static String ok(long id, Object result) {
        // A null result is sent as an empty object, so every success carries a result field.
        return Json.write(Json.map(
            "v", VERSION, "id", id, "ok", true,
            "result", result == null ? Json.map() : result));
    }

    public static String error(long id, String code, String message) {
        return Json.write(Json.map(
            "v", VERSION, "id", id, "ok", false,
            "error", Json.map("code", code, "message", message == null ? "" : message)));
    }

    /** An unsolicited update for the page. */
    public static String event(String name, Object payload) {
        // Events carry no id and no "ok", which is how the page tells them apart from replies.
        return Json.write(Json.map("v", VERSION, "event", name, "result", payload));
    }

    /**
     * True only if the object carries no secret-shaped field anywhere
     * inside it.
     */
    public static boolean clean(Object value) {
        if (value instanceof Map<?, ?> m) {
            for (var e : m.entrySet()) {
                // Keys must be strings; a non-string key throws ClassCastException. Matching
                // ignores case, so "API_KEY" is rejected too, but only exact names match.
                String k = ((String) e.getKey()).toLowerCase(Locale.ROOT);
                if (NEVER_KEYS.contains(k)) return false;
                // Values inside nested maps and lists are checked at any depth. Scalars and null
                // count as clean.
                if (!clean(e.getValue())) return false;
            }
        } else if (value instanceof List<?> l) {
            for (Object v : l) if (!clean(v)) return false;
        }
        return true;
    }

    // ── Types ────────────────────────────────────────────────────────

    public static final class Request {
        public final long id;
        public final String method;
        public final Map<String, Object> params;
        Request(long id, String method, Map<String, Object> params) {
            this.id = id; this.method = method; this.params = params;
        }
    }

    /** A request the bridge will not act on, carrying the id to answer. */
    public static final class Refused extends RuntimeException {
        /**
         * This is 0 when the refusal happened before a valid id was read.
         */
        public final long id;
        public final String code;
        Refused(long id, String code, String message) {
            super(message); this.id = id; this.code = code;
        }
    }
}
