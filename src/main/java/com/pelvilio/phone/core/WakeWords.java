package com.pelvilio.phone.core;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** On-device wake-word math: phrase -> BPE token lines (sherpa-onnx keywords.txt
 *  format), per-phrase threshold/boost tuning and auto-threshold calibration.
 *  Pure functions over a parsed tokens.json ({@link Bpe}). */
public final class WakeWords {

    private WakeWords() {}

    /** Valid wake id: [a-z0-9_], 1-32 chars. */
    public static final Pattern WAKE_ID = Pattern.compile("^[a-z0-9_]{1,32}$");

    /** Words spoken letter by letter in the spoken form. */
    private static final Map<String, String> SPOKEN = new HashMap<>();
    static {
        // Keys must be normalized upper-case words, since spokenForm looks them up after
        // normalizePhrase.
        SPOKEN.put("GBOT", "G BOT");
        SPOKEN.put("AI", "A I");
        SPOKEN.put("GPT", "G P T");
        SPOKEN.put("GLM", "G L M");
        SPOKEN.put("XAI", "X A I");
    }

    /** Phrase -> the "spoken form": the normalized phrase with known acronyms
     *  spelled out letter by letter. */
    public static String spokenForm(String phrase) {
        StringBuilder sb = new StringBuilder();
        for (String w : normalizePhrase(phrase).split(" ")) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(SPOKEN.getOrDefault(w, w));
        }
        return sb.toString();
    }

    /** Minimal parsed tokens.json vocab: encode() = forward max-sum segmentation. */
    public static final class Bpe {
        private final Map<String, Double> score = new HashMap<>();
        private final int maxLen;

        @SuppressWarnings("unchecked")
        public Bpe(Map<String, Object> tokensJson) {
            int m = 1;
            // Each piece is [text, score, optional type]. A present non-null type other than 1
            // excludes the piece, and malformed entries are skipped.
            Object pieces = tokensJson.get("pieces");
            if (pieces instanceof List) for (Object o : (List<Object>) pieces) {
                if (!(o instanceof List)) continue;
                List<Object> p = (List<Object>) o;
                if (p.size() < 2 || !(p.get(0) instanceof String) || !(p.get(1) instanceof Number)) continue;
                if (p.size() > 2 && p.get(2) != null && ((Number) p.get(2)).intValue() != 1) continue;
                String s = (String) p.get(0);
                score.put(s, ((Number) p.get(1)).doubleValue());
                if (s.length() > m) m = s.length();
            }
            // maxLen is at least 1 even for an empty vocab, and it bounds the DP window in
            // encodeWord.
            maxLen = m;
        }

        /** One normalized word, "▁"-prefixed, segmented by forward DP max-sum over
         *  in-vocab pieces. A word that can't be covered fully by known pieces
         *  encodes to an empty list. */
        public List<String> encodeWord(String word) {
            // The leading "▁" marks a word start, so the first piece must begin with it.
            String w = "▁" + word;
            int n = w.length();
            double[] dp = new double[n + 1];
            int[] back = new int[n + 1];
            String[] via = new String[n + 1];
            boolean[] reach = new boolean[n + 1];
            reach[0] = true;
            for (int i = 1; i <= n; i++) {
                // Only pieces up to maxLen chars end at i, so each position costs at most maxLen
                // lookups.
                for (int j = Math.max(0, i - maxLen); j < i; j++) {
                    if (!reach[j]) continue;
                    String piece = w.substring(j, i);
                    Double s = score.get(piece);
                    if (s == null) continue;
                    double cand = dp[j] + s;
                    // The comparison is strict, so on equal scores the earliest j wins, which
                    // keeps the longest final piece.
                    if (!reach[i] || cand > dp[i]) {
                        reach[i] = true; dp[i] = cand; back[i] = j; via[i] = piece;
                    }
                }
            }
            List<String> out = new ArrayList<>();
            if (!reach[n]) return out; // not all-in-vocab -> unsupported
            // Walks the back pointers from the end and prepends to restore piece order.
            for (int i = n; i > 0; i = back[i]) out.add(0, via[i]);
            return out;
        }

        public List<String> encode(String phrase) {
            List<String> tokens = new ArrayList<>();
            Matcher m = WORD.matcher(normalizePhrase(phrase));
            while (m.find()) {
                List<String> word = encodeWord(m.group());
                // One word with no full encoding leaves the phrase unsupported.
                if (word.isEmpty()) return new ArrayList<>();
                tokens.addAll(word);
            }
            return tokens;
        }
    }

    /**
     * Apostrophes stay inside words, matching the characters normalizePhrase keeps.
     */
    private static final Pattern WORD = Pattern.compile("[A-Z0-9']+");

    public static String normalizePhrase(String phrase) {
        // NFKD plus removal of U+0300–U+036F strips accents ("Café" → "CAFE"). Any other run of
        // characters then collapses to one space, so "hey, Dot!" → "HEY DOT".
        String s = Normalizer.normalize(phrase == null ? "" : phrase, Normalizer.Form.NFKD)
                .replaceAll("[\u0300-\u036f]", "").toUpperCase(Locale.ROOT);
        return s.replaceAll("[^A-Z0-9' ]+", " ").replaceAll("\\s+", " ").trim();
    }

    public static final class Spec {
        public final String id, phrase;
        public final double boost, threshold;
        public Spec(String id, String phrase, double boost, double threshold) {
            this.id = id; this.phrase = phrase; this.boost = boost; this.threshold = threshold;
        }
    }

    public static final class Lines {
        public final String text;          // the keywords.txt content
        public final List<String> skipped; // ids with no complete BPE encoding or an invalid id
        Lines(String text, List<String> skipped) { this.text = text; this.skipped = skipped; }
    }

    /** sherpa keywords.txt: one line per id -> "tokens :boost #threshold @id". */
    public static Lines keywordLines(List<Spec> specs, Bpe bpe) {
        List<String> lines = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (Spec s : specs) {
            List<String> tokens = bpe.encode(spokenForm(s.phrase));
            // Specs whose phrase does not fully encode, or whose id fails WAKE_ID, go to skipped
            // rather than the file. The order of the remaining specs is kept.
            if (tokens.isEmpty() || !WAKE_ID.matcher(s.id).matches()) { skipped.add(s.id); continue; }
            // Values are clamped and rounded to hundredths, so boost 2.5 and threshold 0.08 print
            // as " :2.5 #0.08 @id".
            lines.add(String.join(" ", tokens) + " :" + fmt(clamp(s.boost, .5, 4.0))
                    + " #" + fmt(clamp(s.threshold, .05, .60)) + " @" + s.id);
        }
        return new Lines(String.join("\n", lines), skipped);
    }

    // --- Per-phrase tuning -------------------------------------------------------
    public static final double SHORT_THRESHOLD = 0.08;
    public static final double SHORT_BOOST = 2.5;
    public static final int SHORT_PIECES = 3;

    /** Specs still at the default 0.15 threshold / 1.5 boost whose phrase encodes to
     *  1-3 BPE pieces get the short-phrase boost and threshold. Customized values
     *  are left alone. */
    public static List<Spec> tuneShort(List<Spec> specs, Bpe bpe) {
        List<Spec> out = new ArrayList<>();
        for (Spec s : specs) {
            // A tolerance compares the doubles against the 0.15 / 1.5 defaults. Customizing either
            // value keeps the spec as it is.
            boolean defaulted = Math.abs(s.threshold - Hub.DEFAULT_THRESHOLD) < 1e-9
                    && Math.abs(s.boost - Hub.DEFAULT_BOOST) < 1e-9;
            int pieces = bpe.encode(spokenForm(s.phrase)).size();
            // pieces > 0 leaves phrases that don't encode at all untouched.
            out.add(defaulted && pieces > 0 && pieces <= SHORT_PIECES
                    ? new Spec(s.id, s.phrase, SHORT_BOOST, SHORT_THRESHOLD) : s);
        }
        return out;
    }

    /**
     * Whole numbers print without ".0": 4.0 → "4", while 2.5 stays "2.5".
     */
    static String fmt(double d) { return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d); }

    static double clamp(double v, double lo, double hi) {
        // NaN or infinity becomes the lower bound. The result is rounded to hundredths, so 0.153 →
        // 0.15.
        if (!Double.isFinite(v)) v = lo;
        return Math.round(Math.min(hi, Math.max(lo, v)) * 100) / 100.0;
    }

    /** Auto-threshold result: the chosen threshold, its hit and false-trigger counts,
     *  and whether it had no false triggers. */
    public static final class Tuned {
        public final double threshold;
        public final int hits, falseTriggers;
        public final boolean ok;
        Tuned(double threshold, int hits, int falseTriggers, boolean ok) {
            this.threshold = threshold; this.hits = hits;
            this.falseTriggers = falseTriggers; this.ok = ok;
        }
    }
    /** Thresholds tried, in order. */
    public static final double[] CANDIDATES = {0.50, 0.45, 0.40, 0.35, 0.30, 0.25, 0.20, 0.15, 0.10};

    /** Finds the first candidate whose hit count equals tuneExpected and settles on
     *  the next candidate after it; with none, falls back to the last candidate,
     *  marked not ok. */
    public static Tuned tuneThreshold(int tuneExpected,
                                      java.util.function.DoubleUnaryOperator hitsAt,
                                      java.util.function.DoubleUnaryOperator falseAt) {
        // Scans from 0.50 downward. An exact hit count steps one candidate lower, so a match at
        // 0.30 settles on 0.25 and a match at 0.10 stays at 0.10.
        for (int i = 0; i < CANDIDATES.length; i++) {
            if ((int) hitsAt.applyAsDouble(CANDIDATES[i]) == tuneExpected) {
                double t = CANDIDATES[Math.min(CANDIDATES.length - 1, i + 1)];
                // Hits and false triggers are re-measured at the chosen threshold, so hits may
                // differ from tuneExpected. ok requires zero false triggers.
                int fp = (int) falseAt.applyAsDouble(t);
                return new Tuned(t, (int) hitsAt.applyAsDouble(t), fp, fp == 0);
            }
        }
        // With no exact match, 0.10 is returned with ok false regardless of its false-trigger
        // count.
        double strict = CANDIDATES[CANDIDATES.length - 1];
        return new Tuned(strict, (int) hitsAt.applyAsDouble(strict),
                (int) falseAt.applyAsDouble(strict), false);
    }

    /** Only utterances starting within this many ms of the wake may carry the
     *  wake id. */
    public static final long MAX_ONSET_MS = 2_000L;
    public static boolean startsUtterance(long startMs) {
        // The range 0–2000 ms is inclusive, and negative onsets are rejected.
        return startMs >= 0 && startMs <= MAX_ONSET_MS;
    }
}
