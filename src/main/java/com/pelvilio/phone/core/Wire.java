package com.pelvilio.phone.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The phone-protocol calls.
 *
 * POST JSON to {base}{path}, with {@code Authorization: Bearer <token>} on
 * authenticated calls. {@code base} is injectable so it can point at a
 * localhost mock for testing.
 */
public final class Wire {

    public static final String DEFAULT_BASE = "https://phone.vendor.example/phone/v1";
    /** App version reported in the User-Agent. */
    public static final String APP_VERSION = "2.3.9";

    private final String base;
    /**
     * Volatile so a token set on another thread is seen by the next request; post reads it once
     * into a local.
     */
    private volatile String token;

    public Wire(String base, String token) {
        this.base = base;
        this.token = token;
    }

    public String base() { return base; }

    /**
     * Validate a phone-protocol base. Requires {@code https} on any host, or
     * cleartext {@code http://} to {@code 127.0.0.1} or {@code localhost} only;
     * rejects any other cleartext host, and any base with user info, a query or
     * a fragment. Trailing slashes are stripped so endpoint paths join cleanly.
     *
     * @return the normalized base, or {@code null} if unacceptable.
     */
    public static String checkBase(String b) {
        if (b == null) return null;
        String s = b.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        URI u;
        // A malformed string makes the URI constructor throw, which is reported as null.
        try { u = new URI(s); } catch (Exception e) { return null; }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
        // A relative or host-less base such as "/v1" has no host and is refused.
        if (host.isEmpty()) return null;
        if (u.getUserInfo() != null || u.getQuery() != null || u.getFragment() != null) return null;
        // The returned base keeps its original letter case; only the comparisons are lowercased.
        if (scheme.equals("https")) return s;
        if (scheme.equals("http") && (host.equals("127.0.0.1") || host.equals("localhost")))
            return s;
        return null;
    }

    // --- the calls ---

    /** POST /pair — body {code, device}. No auth. */
    public Map<String, Object> pair(String code, Map<String, Object> device) throws IOException {
        return post("/pair", Json.map("code", code, "device", device), false, 30000);
    }

    /** POST /poll — body {wait, state}; the read timeout allows wait seconds plus a margin. */
    public Map<String, Object> poll(int wait, Map<String, Object> state) throws IOException {
        // For example, wait 30 gives a 50000 ms read timeout.
        return post("/poll", Json.map("wait", wait, "state", state), true, (wait + 20) * 1000);
    }

    /**
     * POST /result. Returns the HTTP status: 200 on success, 410 when the
     * server answers 410; anything else throws {@link HttpError}.
     */
    public int result(Map<String, Object> body) throws IOException {
        try {
            post("/result", body, true, 30000);
            return 200;
        } catch (HttpError e) {
            // A 410 is returned as a value so callers can tell it apart; other errors still throw.
            if (e.status == 410) return 410;
            throw e;
        }
    }

    /** POST /clip — body {clipboard_on:true, items}. */
    public Map<String, Object> clip(List<Map<String, Object>> items) throws IOException {
        return post("/clip", Json.map("clipboard_on", true, "items", items), true, 20000);
    }

    /**
     * POST /unlink — body {}. Any non-2xx reply throws {@link HttpError};
     * transport failures throw an {@link IOException}.
     */
    public void unlink() throws IOException {
        post("/unlink", Json.map(), true, 20000);
    }

    /** POST /assistant/ask — body {text, thread_id?}. */
    public Map<String, Object> assistantAsk(String text, String threadId) throws IOException {
        Map<String, Object> body = Json.map("text", text);
        // A blank thread id is left out of the body rather than sent empty.
        if (threadId != null && !threadId.trim().isEmpty()) body.put("thread_id", threadId.trim());
        return post("/assistant/ask", body, true, 30000);
    }

    /** POST /assistant/ask-dot — body {text}. */
    public Map<String, Object> assistantAskDot(String text) throws IOException {
        return post("/assistant/ask-dot", Json.map("text", text), true, 30000);
    }

    /** POST /assistant/wait — body {turn_id, wait, after_seq}; wait is clamped to 1..60. */
    public Map<String, Object> assistantWait(String turnId, int wait, int afterSeq) throws IOException {
        return post("/assistant/wait", Json.map("turn_id", turnId,
                "wait", Math.max(1, Math.min(60, wait)), "after_seq", Math.max(0, afterSeq)),
                true, (wait + 20) * 1000);
    }

    /** POST /assistant/stop — body {turn_id}. */
    public Map<String, Object> assistantStop(String turnId) throws IOException {
        return post("/assistant/stop", Json.map("turn_id", turnId), true, 15000);
    }

    // --- transport ---

    /**
     * Thrown for a non-2xx reply, carrying the server's {@code error} code and
     * its {@code message} (empty when the server sent none).
     */
    public static class HttpError extends IOException {
        public final int status;
        public final String error;
        /** The text to show for this error. */
        public final String plain;

        public HttpError(int status, String error, String plain) {
            super("HTTP " + status + " " + error);
            this.status = status;
            this.error = error;
            this.plain = plain;
        }
    }

    private Map<String, Object> post(String path, Object body, boolean authed,
            int readTimeoutMs) throws IOException {
        byte[] payload = Json.bytes(body);
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        try {
            c.setRequestMethod("POST");
            // A 3xx reply is not followed; it reaches the status check below and throws HttpError,
            // so the Authorization header goes only to base.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setConnectTimeout(15000);
            c.setReadTimeout(readTimeoutMs);
            c.setDoOutput(true);
            // Sends a Content-Length of exactly payload.length; writing more or fewer bytes fails
            // the request.
            c.setFixedLengthStreamingMode(payload.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "Vendor-Phone/" + APP_VERSION);
            if (authed) {
                String tk = token;
                // With no token the call fails as a 401 "unlinked" before anything is sent,
                // matching a server-side 401.
                if (tk == null) {
                    throw new HttpError(401, "unlinked", "This phone is not linked.");
                }
                c.setRequestProperty("Authorization", "Bearer " + tk);
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(payload);
            }

            int status = c.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which can be null; that is
            // treated as an empty body.
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            // The cap is 4 * 1024 * 1024 = 4194304 bytes.
            String text = in == null ? "" : readCapped(in, 4 * 1024 * 1024);

            Map<String, Object> data;
            try {
                // An empty or whitespace body becomes an empty map, so such a 2xx reply returns
                // {}.
                data = text.trim().isEmpty() ? Json.map() : Json.parseObject(text);
            } catch (Json.ParseException e) {
                // An unreadable error body still keeps its status; an unreadable success body
                // becomes a plain IOException.
                if (status >= 400) {
                    throw new HttpError(status, "failed",
                            "The server sent an answer the app could not read.");
                }
                throw new IOException("unreadable answer from the server");
            }

            // Redirect statuses count as errors here too.
            if (status >= 300) {
                // error = body.error, else "unlinked" for a 401 and "failed" otherwise
                String error = Json.str(data, "error", status == 401 ? "unlinked" : "failed");
                throw new HttpError(status, error, Json.str(data, "message", ""));
            }
            return data;
        } finally {
            // Runs on every path, including the early 401 throw.
            c.disconnect();
        }
    }

    /** Read a stream fully, failing once it exceeds {@code limit} bytes. */
    private static String readCapped(InputStream in, int limit) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            while ((n = s.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
                // The check follows the write, so up to limit plus one chunk is buffered before
                // failing.
                if (buf.size() > limit) throw new IOException("answer too large");
            }
            // Decoded as UTF-8 whatever charset the reply declares.
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
