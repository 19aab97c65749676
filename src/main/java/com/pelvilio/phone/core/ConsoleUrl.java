package com.pelvilio.phone.core;

import java.net.URI;
import java.util.Locale;

/** Links that open the app (deep links and app links): whether a link shares the home
 *  page's origin, and the form of it the WebView may load. Only what {@link WebPolicy}
 *  keeps inside the app is ever loaded. PURE. */
public final class ConsoleUrl {

    private ConsoleUrl() {}

    /** Do both addresses have the same http(s) origin (scheme, host, port)? */
    public static boolean sameOrigin(String base, String link) {
        String a = WebPolicy.originOf(base == null ? "" : base);
        return !a.isEmpty() && a.equals(WebPolicy.originOf(link == null ? "" : link));
    }

    /** The link rebuilt as https://host/path?query#fragment with the host in lower case and no
     *  default port, or null when the WebView must not load it: not an https page that
     *  WebPolicy keeps in the app, a sign-in callback, or any blank or control character. */
    public static String clean(String link) {
        if (link == null || SignIn.isCallback(link)) return null;
        for (int i = 0; i < link.length(); i++) {
            if (link.charAt(i) <= ' ' || link.charAt(i) == 0x7F) return null;
        }
        if (WebPolicy.decide(link) != WebPolicy.Where.APP) return null;
        URI u;
        try { u = new URI(link); } catch (Exception e) { return null; }
        // decide() also keeps about:blank in the app; a link must be a real page.
        if (!"https".equalsIgnoreCase(u.getScheme()) || u.getHost() == null) return null;
        String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
        return "https://" + u.getHost().toLowerCase(Locale.ROOT) + path
                + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
                + (u.getRawFragment() == null ? "" : "#" + u.getRawFragment());
    }
}
