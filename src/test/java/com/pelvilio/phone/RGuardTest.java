/*
 * Reads the ids that aapt2 wrote to target/android/R.txt and the constants declared in R's nested
 * classes, keys both as type.name, and requires the two maps to be equal, so an id that is
 * missing, extra or different on either side fails.
 */
package com.pelvilio.phone;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;
import org.junit.Test;

/** The hand-written R.java and the ids that aapt2 gives the resources (R.txt) agree both ways. */
public class RGuardTest {
    @Test
    public void rJavaMatchesAapt() throws Exception {
        TreeMap<String, Integer> fromAapt = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get("target/android/R.txt"))) {
            String[] p = line.trim().split(" ");
            // Only four-field lines whose first word is exactly int are kept, so int[] styleable
            // lines are skipped; Integer.decode reads the 0x hex form.
            if (p.length == 4 && p[0].equals("int")) fromAapt.put(p[1] + "." + p[2], Integer.decode(p[3]));
        }
        TreeMap<String, Integer> fromJava = new TreeMap<>();
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) fromJava.put(type.getSimpleName() + "." + f.getName(), f.getInt(null));
        }
        assertEquals(fromAapt, fromJava);
    }
}
