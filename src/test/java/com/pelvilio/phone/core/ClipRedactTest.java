package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import org.junit.Test;

public class ClipRedactTest {
    @Test
    public void aHiddenItemCarriesOnlyANoteAndAPlainOneItsText() {
        String secret = "password: hunter2 😀";
        Map<String, Object> hidden = ClipRedact.item(secret, false, "tile", 42L);
        assertEquals(true, hidden.get("hidden"));
        assertEquals("a password", hidden.get("why"));
        assertFalse(Json.write(hidden).contains("hunter2"));
        assertEquals((long) secret.codePointCount(0, secret.length()), hidden.get("chars"));
        assertEquals(42L, hidden.get("at"));

        Map<String, Object> plain = ClipRedact.item("Lunch at noon?", false, "tile", 42L);
        assertEquals(false, plain.get("hidden"));
        assertEquals("Lunch at noon?", plain.get("text"));
        assertFalse(plain.containsKey("why"));
        assertEquals(true, ClipRedact.item("Lunch at noon?", true, "tile", 42L).get("hidden"));
    }

    @Test
    public void secretsAreNamedByWhatTheyLookLike() {
        String[][] cases = {
                {"-----BEGIN OPENSSH PRIVATE KEY-----\nb3Blbn...", "a private key"},
                {"token ghp_" + "a1B2".repeat(9), "an access key or token"},
                {"AKIAABCDEFGHIJKLMNOP", "an access key or token"},
                {"api_key=abc", "a password"},
                {"4111 1111 1111 1111", "a card number"},
                {"Pay to 4111-1111-1111-1112 please", ""},
                {"739201", "a security code"},
                {"Tr0ub4dor&3", "a password"},
                {"correct horse battery staple", ""},
                {"bob2@mail.example", ""},
                {"Report_2024.pdf", ""},
                {"https://Example.com/A1?b=2", ""},
        };
        for (String[] c : cases) assertEquals(c[0], c[1], ClipRedact.secret(c[0], false));
        assertTrue(ClipRedact.secret("hello", true).contains("sensitive"));
    }
}
