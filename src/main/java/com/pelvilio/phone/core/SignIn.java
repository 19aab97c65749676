package com.pelvilio.phone.core;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The sign-in flow against the account service:
 *
 *  - PKCE is S256 over the verifier verbatim: SHA-256, base64url, no padding.
 *  - The redirect is one of exactly two fixed values.
 *  - The callback carries state and code, and the state is compared before anything
 *    else is believed.
 *  - A pending sign-in expires ten minutes after it started.
 *
 * The exchange bodies are built here; sending them is the caller's job.
 */
public final class SignIn {

    /**
     * Used only to also recognise the login page on this origin.
     */
    static final String OLD_ACCOUNT_ORIGIN = "https://app.vendor.example";

    /** The account service endpoints. */
    public static final String START = WebPolicy.ACCOUNT_ORIGIN + "/auth/desktop/start";
    public static final String TOKEN = WebPolicy.ACCOUNT_ORIGIN + "/auth/desktop/token";
    public static final String REVOKE = WebPolicy.ACCOUNT_ORIGIN + "/auth/desktop/revoke";
    public static final String WEB_TICKET = WebPolicy.ACCOUNT_ORIGIN + "/auth/desktop/web-ticket";
    public static final String WEB = WebPolicy.ACCOUNT_ORIGIN + "/auth/desktop/web";

    /** The two accepted redirects. */
    public static final String REDIRECT_SCHEME = "cloudroom://auth/callback";
    public static final String REDIRECT_APPLINK = "https://console.vendor.example/app/auth/callback";

    /**
     * Allows 16 to 128 base64url characters. The same rule is applied to web tickets.
     */
    private static final Pattern CODE = Pattern.compile("^[A-Za-z0-9_-]{16,128}$");
    /**
     * The leading slash must be followed by a non-slash, so "//host" cannot pass. No dot, query or
     * scheme can appear, and the longest accepted value is 99 characters.
     */
    private static final Pattern NEXT = Pattern.compile("^/[A-Za-z0-9_-][A-Za-z0-9/_-]{0,96}/?$");

    /**
     * One shared generator for state and verifier values.
     */
    private static final SecureRandom RNG = new SecureRandom();

    private SignIn() { }

    /** Random url-safe token of the given number of bytes. */
    public static String random(int bytes) {
        byte[] b = new byte[bytes];
        RNG.nextBytes(b);
        // Base64url without padding: 24 bytes give 32 characters and 48 bytes give 64.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** code_challenge = BASE64URL(SHA256(verifier)), which is all S256 is. */
    public static String challenge(String verifier) {
        try {
            // The verifier is base64url text, so its ASCII bytes are its exact bytes. Every Java
            // platform provides SHA-256, so the catch only covers the checked exception.
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** What one sign-in attempt has to remember between opening the page and getting back. */
    public static final class Pending {
        public final String state;
        public final String verifier;
        public final String redirect;
        /** Wall-clock millis when the attempt started. */
        public final long startedMs;

        public Pending(String state, String verifier, String redirect, long startedMs) {
            this.state = state;
            this.verifier = verifier;
            this.redirect = redirect;
            this.startedMs = startedMs;
        }

        /**
         * Ten minutes is 600000 ms; strictly greater than, so an attempt exactly ten minutes old
         * is still valid.
         */
        public boolean expired(long nowMs) {
            // Ten minutes, or a clock that has gone backwards.
            return nowMs - startedMs > 10 * 60_000 || nowMs < startedMs;
        }
    }

    /**
     * Opens one attempt. The redirect must be one of the two fixed values.
     */
    public static Pending begin(String redirect, long nowMs) {
        // Exact string equality, so a redirect with any extra path or query is refused.
        if (!REDIRECT_SCHEME.equals(redirect) && !REDIRECT_APPLINK.equals(redirect)) {
            throw new IllegalArgumentException("redirect");
        }
        // The state is 32 characters and the verifier 64, inside the 43 to 128 characters PKCE
        // allows for a verifier.
        return new Pending(random(24), random(48), redirect, nowMs);
    }

    /** The URL the browser is sent to to start signing in. */
    public static String startUrl(Pending p, String deviceName) {
        // Insertion order is kept in the query string.
        Map<String, String> f = new LinkedHashMap<>();
        f.put("response_type", "code");
        f.put("redirect_uri", p.redirect);
        f.put("state", p.state);
        f.put("code_challenge", challenge(p.verifier));
        f.put("code_challenge_method", "S256");
        f.put("device_name", deviceName == null ? "Android phone" : deviceName);
        return START + "?" + form(f);
    }

    public static final class Result {
        public final String code;
        public final String error;

        Result(String code, String error) {
            this.code = code;
            this.error = error;
        }

        public boolean ok() { return code != null; }
    }

    /** True only for our two redirects. */
    public static boolean isCallback(String uri) {
        if (uri == null) return false;
        // Only the part before the first '?' is compared, so any other scheme, host or path is not
        // a callback.
        String head = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
        return head.equals(REDIRECT_SCHEME) || head.equals(REDIRECT_APPLINK);
    }

    /**
     * Reads the callback and refuses it unless it is the callback for the request that is
     * actually in flight.
     */
    public static Result parseCallback(String uri, Pending pending, long nowMs) {
        if (pending == null) return new Result(null, "no_pending");
        if (pending.expired(nowMs)) return new Result(null, "expired");
        // The callback must also arrive on the redirect this attempt began with, so a scheme
        // callback for an app-link attempt is refused.
        if (!isCallback(uri) || !uri.startsWith(pending.redirect)) {
            return new Result(null, "wrong_redirect");
        }
        Map<String, String> q = query(uri);
        // State is checked before error and code, so an error from another attempt reads as
        // state_mismatch. A missing state never equals the pending one.
        if (!pending.state.equals(q.get("state"))) return new Result(null, "state_mismatch");
        if (q.containsKey("error")) {
            String e = q.get("error");
            // Only short lowercase error codes are passed on; anything else, including an empty
            // one, becomes "error".
            return new Result(null, e != null && e.matches("[a-z_]{1,40}") ? e : "error");
        }
        String code = q.get("code");
        if (code == null || !CODE.matcher(code).matches()) return new Result(null, "bad_code");
        return new Result(code, null);
    }

    /** Form body exchanging the code for tokens. */
    public static String tokenBody(String code, Pending p) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("grant_type", "authorization_code");
        f.put("code", code);
        // The verifier itself is sent here, while startUrl sent only its hash. redirect_uri
        // repeats the one used at the start.
        f.put("code_verifier", p.verifier);
        f.put("redirect_uri", p.redirect);
        return form(f);
    }

    /** Form body for renewing with a refresh token. */
    public static String refreshBody(String refreshToken) {
        Map<String, String> f = new LinkedHashMap<>();
        f.put("grant_type", "refresh_token");
        f.put("refresh_token", refreshToken);
        return form(f);
    }

    /**
     * Where the browsing WebView goes with a web ticket. An unacceptable {@code next}
     * falls back to "/console-entry/".
     */
    public static String webUrl(String ticket, String next) {
        if (ticket == null || !CODE.matcher(ticket).matches()) {
            throw new IllegalArgumentException("ticket");
        }
        String n = (next != null && NEXT.matcher(next).matches()) ? next : "/console-entry/";
        return WEB + "?ticket=" + enc(ticket) + "&next=" + enc(n);
    }

    /**
     * True when the URL is the login page on the account service or on the old account origin.
     */
    public static boolean isLoginPage(String normalizedUrl) {
        if (normalizedUrl == null) return false;
        return isLoginPageOn(normalizedUrl, WebPolicy.ACCOUNT_ORIGIN)
                || isLoginPageOn(normalizedUrl, OLD_ACCOUNT_ORIGIN);
    }

    /** True only for a login page on this exact origin. */
    private static boolean isLoginPageOn(String normalizedUrl, String origin) {
        // Only "/login" or "/login?..." count; "/login-help" does not.
        return WebPolicy.originOf(normalizedUrl).equals(origin)
                && (normalizedUrl.startsWith(origin + "/login?") || normalizedUrl.equals(origin + "/login"));
    }

    /** The {@code next} a login page was asked to bring us back to, when it was one we would use. */
    public static String loginNext(String loginUrl) {
        String next = query(loginUrl).get("next");
        // A next that is absent, unparseable or unacceptable gives null.
        return next != null && NEXT.matcher(next).matches() ? next : null;
    }

    /** Parse a URI's query into its first decoded values; empty when it cannot be parsed. */
    public static Map<String, String> query(String uri) {
        Map<String, String> out = new LinkedHashMap<>();
        try {
            String raw = new URI(uri).getRawQuery();
            if (raw == null) return out;
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                // URLDecoder turns '+' into a space. A pair with no '=' gives its key an empty
                // value.
                String k = URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), "UTF-8");
                String v = at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), "UTF-8");
                if (!out.containsKey(k)) out.put(k, v); // repeated keys: the first one wins
            }
        } catch (Exception ignored) { }
        return out;
    }

    static String enc(String s) {
        try {
            // Form encoding: a space becomes '+' and '/' becomes %2F. UTF-8 is always supported.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String form(Map<String, String> f) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet()) {
            // An empty map gives "".
            if (sb.length() > 0) sb.append('&');
            sb.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        return sb.toString();
    }
}
