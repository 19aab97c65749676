/*
 * Checks how SpeechClean.splitSentences turns a chat reply into speakable pieces. Headings, bold,
 * code, links, emoji and list markers are stripped, abbreviations do not end a sentence, and text
 * with nothing speakable gives an empty list.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SpeechCleanTest {
    @Test
    public void markdownReplyBecomesPlainSentences() {
        String reply = "## Plan 🚀\n"
                + "Sure! I moved **two** files, e.g. `a.txt`. Dr. Lee agreed (see [the doc](https://x.example/d)).\n"
                + "```\nrm -rf /tmp/x\n```\n"
                + "- First item\n2. Second item at 20°C\n"
                + "More on https://x.example/page now?";
        // Link text is kept while bare URLs vanish; "e.g." and "Dr." do not split, and the degree
        // sign survives.
        assertEquals(Arrays.asList("Plan", "Sure!", "I moved two files, e.g. a.txt.",
                "Dr. Lee agreed (see the doc).", "First item", "Second item at 20°C", "More on now?"),
                SpeechClean.splitSentences(reply));
    }

    @Test
    public void nothingSpeakableGivesAnEmptyListAndLongPiecesAreCut() {
        assertTrue(SpeechClean.splitSentences(null).isEmpty());
        assertTrue(SpeechClean.splitSentences("```\ncode only\n```\n👍🏽 ---\n").isEmpty());
        String words = "word ".repeat(100).trim();
        String clauses = ("clause " + "x".repeat(50) + ", ").repeat(8) + "end";
        // Each long input, whether words, comma clauses or one unbroken run, must come back in
        // several non-empty pieces of at most MAX_PIECE characters.
        for (String longOne : new String[] {words, clauses, "y".repeat(700)}) {
            List<String> parts = SpeechClean.splitSentences(longOne);
            assertTrue(parts.size() > 1);
            for (String p : parts) assertTrue(p, p.length() <= SpeechClean.MAX_PIECE && !p.isEmpty());
            // Equal lengths once spaces and commas are removed show that cutting drops only
            // separators and never letters.
            assertEquals(longOne.replace(" ", "").replace(",", "").length(),
                    String.join("", parts).replace(" ", "").replace(",", "").length());
        }
        // Clause text is cut after a comma, and the first piece keeps that comma.
        assertTrue(SpeechClean.splitSentences(clauses).get(0).endsWith(","));
    }
}
