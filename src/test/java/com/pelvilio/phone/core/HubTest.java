package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class HubTest {
    private static Object entry(String id, String phrase, String route, Object thread) {
        return Json.map("id", id, "phrase", phrase, "route", route, "threadId", thread);
    }

    @Test
    public void normalizeFillsDefaultsAndDropsWhatIsNotSpeakable() {
        Hub.Settings none = Hub.normalize("not a table");
        assertFalse(none.enabled);
        assertTrue(none.entries.isEmpty());

        Hub.Settings s = Hub.normalize(Json.map("enabled", true, "entries", Arrays.asList(
                entry("BAD ID", "Hey Sam", "weird", ""), entry("x", "!!", "local", null), 7L)));
        assertTrue(s.enabled);
        assertEquals(1, s.entries.size());
        Hub.Entry e = s.entries.get(0);
        assertEquals("hey_sam", e.id);
        assertEquals("Hey Sam", e.label);
        assertEquals("local", e.route);
        assertNull(e.threadId);
        assertEquals(0.15, e.threshold, 0);
        assertEquals(1.5, e.boost, 0);
        assertTrue(e.enabled);
        // A table survives its own round trip through text.
        assertEquals(s.toMap(), Hub.normalize(Json.parse(Json.write(s.toMap()))).toMap());
    }

    @Test
    public void routeWakeFindsTheEntryAndItsThread() {
        Hub.Settings s = Hub.normalize(Json.map("enabled", true, "entries", Arrays.asList(
                entry("sam", "Sam", "local", "thr_1"), entry("kim", "Kim", "local", null),
                entry("dot", "Dot", "dot", null))));
        Hub.Route r = Hub.routeWake(s, "sam", null, t -> false);
        assertTrue(r.ok);
        assertEquals("thr_1", r.threadId);
        assertEquals("Sam", r.entry.label);
        assertEquals("thr_9", Hub.routeWake(s, "kim", "thr_9", t -> false).threadId);
        assertEquals("dot", Hub.routeWake(s, "dot", "thr_9", t -> false).route);
        assertFalse(Hub.routeWake(s, "sam", null, t -> t.equals("thr_1")).ok);
        Hub.Route unknown = Hub.routeWake(s, "nobody", null, t -> false);
        assertFalse(unknown.ok);
        assertTrue(unknown.reason.length() > 0);
    }

    @Test
    public void withPhoneDotReturnsTheSameTableWhenItCannotAddDot() {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < Hub.MAX_ENTRIES; i++) rows.add(entry("w" + i, "Word " + i, "local", null));
        Hub.Settings full = Hub.normalize(Json.map("enabled", true, "entries", rows));
        assertSame(full, Hub.withPhoneDot(full, true));

        Hub.Settings taken = Hub.normalize(Json.map("entries", Arrays.asList(entry("d", "dot", "local", null))));
        assertSame(taken, Hub.withPhoneDot(taken, true));

        Hub.Settings room = Hub.normalize(Json.map("entries", Arrays.asList(entry("sam", "Sam", "local", null))));
        Hub.Settings withDot = Hub.withPhoneDot(room, true);
        assertNotSame(room, withDot);
        assertEquals("dot", withDot.entries.get(1).route);
        assertEquals(2, Hub.wakeSpecs(withDot).size());
        assertEquals(1, Hub.withPhoneDot(withDot, false).entries.size());
    }
}
