package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleUrlTest {
    @Test
    public void sameOriginComparesSchemeHostAndPort() {
        String home = WebPolicy.CONSOLE_ORIGIN + "/";
        assertTrue(ConsoleUrl.sameOrigin(home, WebPolicy.CONSOLE_ORIGIN.toUpperCase() + ":443/t/1"));
        assertFalse(ConsoleUrl.sameOrigin(home, WebPolicy.CONSOLE_ORIGIN + ":8443/t/1"));
        assertFalse(ConsoleUrl.sameOrigin(home, home.replace("https:", "http:")));
        assertFalse(ConsoleUrl.sameOrigin(home, "https://console.vendor.example.evil.example/"));
        assertFalse(ConsoleUrl.sameOrigin("not a url", "not a url"));
        assertFalse(ConsoleUrl.sameOrigin(home, null));
    }

    @Test
    public void cleanLoadsOnlyPagesWebPolicyKeepsInTheApp() {
        assertEquals("https://console.vendor.example/t/42?tab=a#end",
                ConsoleUrl.clean("https://Console.Vendor.Example:443/t/42?tab=a#end"));
        assertEquals("https://memory.vendor.example/",
                ConsoleUrl.clean("https://memory.vendor.example"));
        for (String bad : new String[] {null, "http://console.vendor.example/t",
                "https://console.vendor.example:8443/t", "https://elsewhere.example/t",
                "https://u@console.vendor.example/t", "about:blank", "javascript:alert(1)",
                "https://console.vendor.example/a b", "https://console.vendor.example/\n",
                "https://app.vendor.example/oauth/google/start", SignIn.REDIRECT_APPLINK + "?code=x"}) {
            assertNull(bad, ConsoleUrl.clean(bad));
        }
    }
}
