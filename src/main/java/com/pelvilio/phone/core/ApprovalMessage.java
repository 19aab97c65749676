package com.pelvilio.phone.core;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** A signed admin-approval request from the paired computer (a sudo command, a password
 *  reveal, another sign-off). The message is the JSON object the computer sent:
 *  {id, action, bot, details, user, target, host, exp}, exp in Unix seconds. The phone
 *  signs "APPROVE\n" followed by those exact bytes, the way enrolment signs
 *  "ENROLL\n" + code, so the computer checks the signature against what it sent. PURE. */
public final class ApprovalMessage {

    /** The fields shown to the person, as sent. A field that is missing or not text is left
     *  out, so get() gives null for it. */
    public final Map<String, String> fields;
    private final long expSeconds;
    private final byte[] raw;

    private static final String[] FIELD_NAMES = {"id", "action", "bot", "details", "user", "target", "host"};

    private ApprovalMessage(Map<String, String> fields, long expSeconds, byte[] raw) {
        this.fields = fields;
        this.expSeconds = expSeconds;
        this.raw = raw;
    }

    /** May cb be the broker's base address? "/v1/enroll" and "/v1/respond" are appended to
     *  it as it is, so it has a host, no user info, query, fragment or trailing slash, and
     *  it is https (plain http only to 127.0.0.1 or localhost). */
    public static boolean callbackShapeOk(String cb) {
        if (cb == null || cb.isEmpty() || cb.endsWith("/") || !cb.trim().equals(cb)) return false;
        URI u;
        try { u = new URI(cb); } catch (Exception e) { return false; }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) return false;
        if (u.getRawUserInfo() != null || u.getRawQuery() != null || u.getRawFragment() != null) {
            return false;
        }
        if (scheme.equals("https")) return true;
        return scheme.equals("http") && (host.equals("127.0.0.1") || host.equals("localhost"));
    }

    /** Reads the message bytes. Throws Json.ParseException when they are not a JSON object. */
    public static ApprovalMessage parse(byte[] raw) {
        Map<String, Object> m = Json.parseObject(new String(raw, StandardCharsets.UTF_8));
        Map<String, String> fields = new LinkedHashMap<>();
        for (String k : FIELD_NAMES) {
            if (m.get(k) instanceof String) fields.put(k, (String) m.get(k));
        }
        // No expiry reads as long expired, so such a request can never be approved.
        return new ApprovalMessage(Collections.unmodifiableMap(fields), Json.num(m, "exp", 0),
                raw.clone());
    }

    /** Whole seconds left before the request expires; 0 or less means it has. */
    public long secondsLeft(long nowMs) {
        return Math.floorDiv(expSeconds * 1000 - nowMs, 1000);
    }

    /** The prompt's title, e.g. "Approve sudo for deploy-bot?". */
    public String title() {
        String action = fields.getOrDefault("action", "");
        String bot = fields.getOrDefault("bot", "");
        return "Approve " + (action.isEmpty() ? "this request" : action)
                + (bot.isEmpty() ? "" : " for " + bot) + "?";
    }

    /** The exact bytes the key signs: "APPROVE\n" and the message as received. */
    public byte[] toSign() {
        byte[] head = "APPROVE\n".getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[head.length + raw.length];
        System.arraycopy(head, 0, out, 0, head.length);
        System.arraycopy(raw, 0, out, head.length, raw.length);
        return out;
    }
}
