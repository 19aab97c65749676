/*
 * Exercises Texting's rules for sending a text. It validates the body and the number, normalizes
 * numbers, and resolves a number or a name against a contact book. A Resolve carries the outcome
 * as an error, a normalized number, a chosen contact, or a list of matches to ask about.
 * describeMatches turns those matches into a question and matchMap turns one contact into a map.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class TextingTest {
    /**
     * The book holds two entries with one name but different numbers, a longer name that starts
     * the same way, and one person entered twice with and without accents over the same digits. It
     * also holds one entry whose number is not valid.
     */
    private static final Texting.Contact ANNA_M = new Texting.Contact("Anna Lee", "+1 (555) 123-4567", "mobile");
    private static final Texting.Contact ANNA_H = new Texting.Contact("Anna Lee", "555 987 6543", "home");
    private static final Texting.Contact ANNABEL = new Texting.Contact("Annabel Smith", "555.222.3333", "");
    private static final Texting.Contact JOSE = new Texting.Contact("José Díaz", "0044 20 7946 0000", "work");
    private static final Texting.Contact JOSE_AGAIN = new Texting.Contact("Jose Diaz", "00442079460000", "");
    private static final Texting.Contact ODD = new Texting.Contact("Odd Number", "*123#", "");
    private static final List<Texting.Contact> BOOK =
            Arrays.asList(ANNA_M, ANNA_H, ANNABEL, JOSE, JOSE_AGAIN, ODD);

    @Test
    public void textAndNumberRules() {
        // The second argument decides whether empty text is refused: blanks fail only when it is
        // true, while 1601 characters is too long either way.
        assertNull(Texting.checkText("hi", true));
        assertNull(Texting.checkText("", false));
        assertEquals("The text is empty.", Texting.checkText("  ", true));
        assertTrue(Texting.checkText("x".repeat(1601), false).contains("too long"));
        // Normalizing keeps a leading plus and the digits, dropping spaces, brackets and dashes.
        assertEquals("+15551234567", Texting.normalizeNumber("+1 (555) 123-4567"));
        assertEquals("72345", Texting.normalizeNumber("72345"));
        assertTrue(Texting.validNumber("555.222.3333"));
        // Refused here are too few digits, letters, a plus not in front, symbols and 16 digits.
        for (String bad : new String[] {null, "", "12", "Anna", "1+555", "*123#", "1".repeat(16)}) {
            assertFalse(bad, Texting.validNumber(bad));
        }
    }

    @Test
    public void aNumberIsUsedAsGivenAndNamedWhenTheBookHasIt() {
        // The number argument wins over the name given, yet the book entry with the same digits is
        // still reported as chosen.
        Texting.Resolve known = Texting.resolve(" 555-987-6543 ", "someone else", BOOK);
        assertNull(known.error);
        assertEquals("5559876543", known.number);
        assertSame(ANNA_H, known.chosen);
        Texting.Resolve stranger = Texting.resolve("+44 20 1234 5678", null, Collections.emptyList());
        assertNull(stranger.chosen);
        assertEquals("+442012345678", stranger.number);
    }

    @Test
    public void namesResolveExactlyThenByWordStartsAndSayWhenTheyCannot() {
        Texting.Resolve bel = Texting.resolve(null, "annabel", BOOK);
        assertSame(ANNABEL, bel.chosen);
        assertEquals("5552223333", bel.number);
        // Accents and a duplicate entry with the same number do not make it ambiguous.
        assertSame(JOSE, Texting.resolve("jose diaz", null, BOOK).chosen);
        // The prefix hits both entries for the same person, and because they share digits it still
        // yields one number.
        assertEquals("00442079460000", Texting.resolve(null, "JOS", BOOK).number);

        // Same name with different numbers stays unresolved, and describeMatches lists each match
        // with its type and normalized number.
        Texting.Resolve two = Texting.resolve(null, "Anna Lee", BOOK);
        assertNull(two.chosen);
        assertEquals(Arrays.asList(ANNA_M, ANNA_H), two.matches);
        assertEquals("Which one: Anna Lee (mobile, +15551234567), Anna Lee (home, 5559876543)?",
                Texting.describeMatches(two.matches));
        // "ann" starts a word in both same-name entries and in the longer name, giving 3 matches.
        assertEquals(3, Texting.resolve(null, "ann", BOOK).matches.size());

        // No match, a blank number, and a name whose only entry has an unusable number each give
        // an error with no matches and nothing chosen.
        for (Texting.Resolve fail : new Texting.Resolve[] {Texting.resolve(null, "Zed", BOOK),
                Texting.resolve(" ", null, BOOK), Texting.resolve(null, "odd", BOOK)}) {
            assertTrue(fail.error.length() > 0);
            assertTrue(fail.matches.isEmpty());
            assertNull(fail.chosen);
        }
        // Only five matches are named and the rest are counted, so 7 gives five plus "2 more".
        assertEquals("Which one: A (1), A (2), A (3), A (4), A (5) and 2 more?",
                Texting.describeMatches(numbered(7)));
        // An empty type is left out of the map, while a non-empty one appears under "type".
        assertEquals(Json.map("name", "Annabel Smith", "number", "5552223333"), Texting.matchMap(ANNABEL));
        assertEquals("work", Texting.matchMap(JOSE).get("type"));
    }

    /**
     * Builds n contacts all named "A", numbered 1 to n, with no type.
     */
    private static List<Texting.Contact> numbered(int n) {
        Texting.Contact[] out = new Texting.Contact[n];
        for (int i = 0; i < n; i++) out[i] = new Texting.Contact("A", String.valueOf(i + 1), null);
        return Arrays.asList(out);
    }
}
