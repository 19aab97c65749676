package com.pelvilio.phone.core;

import java.util.Locale;

/**
 * Where each URL opened inside the app shell belongs: {@link Where#APP} (stays
 * in the webview), {@link Where#SIGN_IN_BROWSER} (Google sign-in in a browser),
 * {@link Where#EXTERNAL} (the user's browser or a contacting app) or
 * {@link Where#BLOCK} (malformed or disallowed).
 */
public final class WebPolicy {

    public static final String CONSOLE_ORIGIN = "https://console.vendor.example";
    /** Memory account origin. */
    public static final String ACCOUNT_ORIGIN = "https://memory.vendor.example";

    public enum Where { APP, SIGN_IN_BROWSER, EXTERNAL, BLOCK }

    /** Is this one of the app's own hosts? Exact hosts, or a single label directly
     *  under the console host; lookalikes with extra trailing labels fail the
     *  endsWith anchor. */
    static boolean ownHost(String host) {
        // This is an exact list. A host not listed here, and not one label under the console host,
        // opens externally.
        switch (host) {
            case "console.vendor.example":
            case "id.vendor.example":
            case "app.vendor.example":
            case "memory.vendor.example":
            case "vendor.example":
            case "www.vendor.example":
            case "mcp.vendor.example":
            case "auth.vendor.example":
            case "phone.vendor.example":
                return true;
            default:
                // Only one label may come before the suffix. "a.console.vendor.example" passes,
                // but in "a.b.console.vendor.example" the first '.' comes too early.
                int tail = ".console.vendor.example".length();
                return host.endsWith(".console.vendor.example")
                        && host.indexOf('.') == host.length() - tail;
        }
    }

    /** May this origin use the page microphone? The Console origin, or a
     *  single-label subdomain of it, on https with the default port only. */
    public static boolean micAllowed(String url) {
        String o = originOf(url == null ? "" : url);
        // originOf already drops the default port, so an explicit :443 still matches.
        if (CONSOLE_ORIGIN.equals(o)) return true;
        // An explicit non-default port leaves a ':' after the scheme and is rejected. http origins
        // fail the prefix.
        if (!o.startsWith("https://") || o.indexOf(':', 8) >= 0) return false;
        String host = o.substring(8);
        int tail = ".console.vendor.example".length();
        // The length test requires a non-empty label before the suffix.
        return host.endsWith(".console.vendor.example") && host.length() > tail
                && host.indexOf('.') == host.length() - tail;
    }

    /** Google account hosts, and the app/memory hosts' Google OAuth paths. */
    static boolean googleSignIn(String host, String path) {
        if (host.equals("accounts.google.com")) return true;
        if (host.endsWith(".accounts.google.com")) return true;
        return (host.equals("app.vendor.example") || host.equals("memory.vendor.example"))
                && path.startsWith("/oauth/google/");
    }

    private static boolean antigravityGoogleAuthorization(java.net.URI uri, String scheme,
                                                         String host, String path) {
        // Only https on accounts.google.com at the default port qualifies.
        if (!"https".equals(scheme) || !"accounts.google.com".equals(host)
                || (uri.getPort() != -1 && uri.getPort() != 443)) {
            return false;
        }
        // No fragment, and only the OAuth authorization endpoints.
        if (uri.getRawFragment() != null
                || !("/o/oauth2/v2/auth".equals(path) || "/o/oauth2/auth".equals(path))) {
            return false;
        }
        String raw = uri.getRawQuery();
        if (raw == null) return false;
        String redirectRaw = null;
        String responseRaw = null;
        // Splitting with -1 keeps empty pairs, and pairs without '=' are ignored.
        for (String pair : raw.split("&", -1)) {
            int at = pair.indexOf('=');
            if (at < 0) continue;
            try {
                String name = java.net.URLDecoder.decode(pair.substring(0, at), "UTF-8");
                if ("redirect_uri".equals(name)) {
                    // A repeated parameter is ambiguous: refuse.
                    if (redirectRaw != null) return false;
                    redirectRaw = java.net.URLDecoder.decode(pair.substring(at + 1), "UTF-8");
                } else if ("response_type".equals(name)) {
                    if (responseRaw != null) return false;
                    responseRaw = java.net.URLDecoder.decode(pair.substring(at + 1), "UTF-8");
                }
            } catch (Exception e) { return false; }
        }
        // The decoded redirect_uri must equal this exact callback and response_type must be
        // "code". Otherwise the URL falls through to the normal rules.
        return "https://antigravity.google/oauth-callback".equals(redirectRaw)
                && "code".equals(responseRaw);
    }

    public static Where decide(String url) {
        if (url == null) return Where.BLOCK;
        String u = url.trim();
        String lower = u.toLowerCase(Locale.ROOT);
        // Only about:blank stays in the app; other about: URLs are blocked below
        // as a non-http(s) scheme.
        if (lower.startsWith("about:blank")) return Where.APP;
        // These schemes go external before URI parsing, so they are never blocked as unparseable.
        if (lower.startsWith("mailto:") || lower.startsWith("tel:")
                || lower.startsWith("sms:") || lower.startsWith("smsto:")
                || lower.startsWith("geo:") || lower.startsWith("market:")) {
            return Where.EXTERNAL;
        }
        java.net.URI uri;
        try { uri = new java.net.URI(u); } catch (Exception e) { return Where.BLOCK; }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("http") || scheme.equals("https"))) return Where.BLOCK;
        // No userinfo in http(s): it lets a URL display one origin and load another.
        if (uri.getHost() == null || uri.getRawUserInfo() != null) return Where.BLOCK;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (host.isEmpty()) return Where.BLOCK;
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        // This must run before googleSignIn. These URLs are on accounts.google.com and would
        // otherwise go to the sign-in browser.
        if (antigravityGoogleAuthorization(uri, scheme, host, path)) return Where.EXTERNAL;
        if (googleSignIn(host, path)) return Where.SIGN_IN_BROWSER;
        // Own hosts stay in the app only on https at the default port. http or any other port
        // opens externally.
        if (scheme.equals("https") && ownHost(host)
                && (uri.getPort() == -1 || uri.getPort() == 443)) {
            return Where.APP;
        }
        return Where.EXTERNAL;
    }

    /** "scheme://host[:port]" of this URL, lower-cased, with the default port left
     *  out. Empty when the URL parses to no http(s) origin at all. */
    public static String originOf(String url) {
        try {
            java.net.URI uri = new java.net.URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return "";
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            int port = uri.getPort();
            boolean defaultPort = port == -1 || (scheme.equals("https") && port == 443)
                    || (scheme.equals("http") && port == 80);
            return scheme + "://" + host + (defaultPort ? "" : ":" + port);
        } catch (Exception e) {
            // Any parse failure yields "", which equals no allowed origin.
            return "";
        }
    }

    /** May the phone↔console bridge serve this page? Only on the Console origin. */
    public static boolean bridgeAllowed(String url) {
        return CONSOLE_ORIGIN.equals(originOf(url == null ? "" : url));
    }

    /** A link on the Console origin that isn't a sign-in callback. */
    public static boolean consoleLink(String url) {
        return CONSOLE_ORIGIN.equals(originOf(url == null ? "" : url))
                && !SignIn.isCallback(url);
    }

    /** Filesystem-safe name for a downloaded file: the leaf after the last path
     *  separator with control characters, reserved marks and leading dots stripped,
     *  "download" when nothing is left, and capped to its last 120 chars. */
    public static String safeFileName(String raw) {
        raw = raw == null ? "" : raw;
        // Both separators count, so backslash paths also lose their directories.
        int slash = Math.max(raw.lastIndexOf('/'), raw.lastIndexOf('\\'));
        String leaf = slash >= 0 ? raw.substring(slash + 1) : raw;
        StringBuilder out = new StringBuilder();
        for (char c : leaf.toCharArray()) {
            // Drop control characters, DEL and characters reserved in file names.
            if (c >= 0x20 && c != 0x7F && ":*?\"<>|".indexOf(c) < 0) out.append(c);
        }
        String name = out.toString().trim();
        while (name.startsWith(".")) name = name.substring(1);
        if (name.isEmpty()) name = "download";
        // Keeps the last 120 chars, so the file extension survives truncation.
        return name.length() > 120 ? name.substring(name.length() - 120) : name;
    }
}
