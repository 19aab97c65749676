package com.pelvilio.phone.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class ApprovalMessageTest {
    @Test
    public void callbackMustBeASecureBaseThatPathsCanBeAppendedTo() {
        assertTrue(ApprovalMessage.callbackShapeOk("https://broker.example:8443/aug"));
        assertTrue(ApprovalMessage.callbackShapeOk("http://127.0.0.1:9123"));
        for (String bad : new String[] {null, "", "http://192.168.1.5:9123", "https://broker.example/",
                "https://broker.example?x=1", "https://broker.example#f", "https://u:p@broker.example",
                " https://broker.example", "ftp://broker.example", "https:///v1", "broker.example"}) {
            assertFalse(bad, ApprovalMessage.callbackShapeOk(bad));
        }
    }

    @Test
    public void parsedMessageShowsItsFieldsExpiresAndSignsItsOwnBytes() {
        byte[] raw = ("{\"id\":\"r1\",\"action\":\"sudo\",\"bot\":\"deploy\",\"details\":\"apt upgrade\","
                + "\"user\":\"ci\",\"target\":\"root\",\"host\":\"box\",\"exp\":1000,\"extra\":\"x\"}")
                .getBytes(StandardCharsets.UTF_8);
        ApprovalMessage m = ApprovalMessage.parse(raw);
        assertEquals("r1", m.fields.get("id"));
        assertEquals("apt upgrade", m.fields.get("details"));
        assertNull(m.fields.get("extra"));
        assertEquals("Approve sudo for deploy?", m.title());
        assertEquals(10, m.secondsLeft(990_000));
        assertEquals(0, m.secondsLeft(999_500));
        assertTrue(m.secondsLeft(1_000_001) < 0);
        assertArrayEquals(("APPROVE\n" + new String(raw, StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8), m.toSign());

        // No id reads as null (the request is then refused); no expiry is already expired.
        ApprovalMessage bare = ApprovalMessage.parse("{\"id\":7}".getBytes(StandardCharsets.UTF_8));
        assertNull(bare.fields.get("id"));
        assertTrue(bare.secondsLeft(System.currentTimeMillis()) <= 0);
        assertEquals("Approve this request?", bare.title());
        try {
            ApprovalMessage.parse("not json".getBytes(StandardCharsets.UTF_8));
            fail();
        } catch (Json.ParseException expected) {
            // refused
        }
    }
}
