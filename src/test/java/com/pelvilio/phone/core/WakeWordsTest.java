/*
 * Checks that keywordLines writes a line of pieces, score, threshold and id for each phrase whose
 * words all encode. Any phrase containing a word the Bpe cannot encode is skipped whole and its id
 * is listed.
 */
package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

public class WakeWordsTest {
    @Test
    public void aPhraseWithAWordThatDoesNotEncodeIsSkippedWhole() {
        WakeWords.Bpe bpe = new WakeWords.Bpe(Json.map("pieces",
                List.of(List.of("\u2581HEY", -1.0), List.of("\u2581SAM", -1.0))));
        WakeWords.Lines l = WakeWords.keywordLines(List.of(new WakeWords.Spec("sam", "Hey Sam", 1.5, .15),
                new WakeWords.Spec("zed", "Hey Zed", 1.5, .15)), bpe);
        assertEquals("\u2581HEY \u2581SAM :1.5 #0.15 @sam", l.text);
        assertEquals(List.of("zed"), l.skipped);
    }
}
