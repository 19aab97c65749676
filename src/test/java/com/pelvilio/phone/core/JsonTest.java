package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class JsonTest {
    @Test
    public void roundTripKeepsOrderAndTypes() {
        Map<String, Object> m = Json.map("b", 1L, "a", Arrays.asList("x\n\"y\"", true, null), "c", 1.5,
                "d", Json.map());
        String text = Json.write(m);
        assertEquals("{\"b\":1,\"a\":[\"x\\n\\\"y\\\"\",true,null],\"c\":1.5,\"d\":{}}", text);
        assertEquals(m, Json.parseObject(text));
        assertEquals("\"<\\/script>\\u2028\"", Json.write("</script>\u2028"));
    }

    @Test
    public void integersReadAsLongAndOthersAsDouble() {
        List<?> l = (List<?>) Json.parse("[7, -2, 2.5, 1e3, 12345678901234]");
        assertEquals(Arrays.asList(7L, -2L, 2.5, 1000.0, 12345678901234L), l);
        assertNull(Json.parse("null"));
        assertEquals("é\u0001", Json.parse("\"\\u00e9\\u0001\""));
    }

    @Test
    public void malformedTextIsRefused() {
        for (String bad : new String[] {"", "{", "{\"a\":}", "[1,]", "01", "\"open", "{} x", "tru", "[1]"}) {
            try {
                Json.parseObject(bad);
                fail("accepted " + bad);
            } catch (Json.ParseException expected) {
                // refused
            }
        }
    }

    @Test
    public void accessorsTakeOnlyTheirOwnType() {
        Map<String, Object> m = Json.parseObject("{\"s\":\"x\",\"n\":3,\"b\":\"true\",\"o\":{\"k\":1}}");
        assertEquals("d", Json.str(m, "n", "d"));
        assertEquals(3L, Json.num(m, "n", 0));
        assertEquals(9L, Json.num(m, "s", 9));
        assertTrue(Json.bool(m, "b", true));
        assertNull(Json.obj(m, "s"));
        assertEquals(1L, Json.obj(m, "o").get("k"));
        assertEquals(5L, Json.clamp(9, 0, 5));
    }
}
