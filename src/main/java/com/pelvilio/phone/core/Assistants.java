package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The Console assistants as the phone's wake-word menu: which chats are
 * addressable by voice, what each is called, and how each entry of the
 * wake-word table is built. PURE: no Android, no network.
 *
 * The menu follows project_order, then menu_order, then the order the
 * server sent; it holds at most 24 top-level bots.
 */
public final class Assistants {
    public static final String KIND_THREAD = "thread";
    public static final String KIND_GBOT1 = "gbot1";
    /** The ChatGPT bot. */
    public static final String KIND_DOT = "dot";

    public static final String MODE_CUSTOM = "custom";
    public static final String MODE_MODEL = "model";
    public static final String MODE_NAME = "name";

    /** Number of menu slots. */
    public static final int MAX = 24;

    public static final class Bot {
        public final String threadId;
        public final String title;
        public final String model;
        public final String provider;
        public final String kind;
        /** Non-null means this is a child handoff. It is never surfaced
         *  in the menu and does not consume one of the 24 menu slots. */
        public final String parentThreadId;
        public final long projectOrder;
        public final long menuOrder;

        public Bot(String threadId, String title, String model, String provider, String kind,
                   String parentThreadId, long projectOrder, long menuOrder) {
            this.threadId = threadId;
            this.title = title == null ? "" : title;
            this.model = model == null ? "" : model;
            this.provider = provider == null ? "" : provider;
            this.kind = kind;
            this.parentThreadId = parentThreadId;
            this.projectOrder = projectOrder;
            this.menuOrder = menuOrder;
        }

        public boolean topLevel() {
            return parentThreadId == null || parentThreadId.isEmpty();
        }

        /** Stable identity a user's nickname is stored against: the
         *  thread id for thread bots, the kind otherwise. */
        public String key() {
            return KIND_THREAD.equals(kind) ? threadId : kind;
        }
    }

    /** A bot the phone can address: a fixed menu id, and the name you
     *  say. */
    public static final class Named {
        public final Bot bot;
        public final String id;
        public final String phrase;
        /** "custom" when the user named it, "name" when it is the bot's
         *  own name, "model" when it is named after its model. */
        public final String how;
        /** Whether this is a frontier model. */
        public final boolean frontier;

        Named(Bot bot, String id, String phrase, String how, boolean frontier) {
            this.bot = bot;
            this.id = id;
            this.phrase = phrase;
            this.how = how;
            this.frontier = frontier;
        }
    }

    // ── Parse ────────────────────────────────────────────────────────

    private Assistants() {}

    /** The bots the server lists, order untouched. A missing assistants
     *  field yields no bots. */
    public static List<Bot> parse(Object json) {
        List<Bot> out = new ArrayList<>();
        if (!(json instanceof Map)) return out;
        Object list = ((Map<?, ?>) json).get("assistants");
        if (!(list instanceof List)) return out;
        Set<String> seen = new HashSet<>();
        for (Object o : (List<?>) list) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) o;
            String kind = Json.str(m, "kind", KIND_THREAD);
            if (!KIND_THREAD.equals(kind) && !KIND_GBOT1.equals(kind)
                    && !KIND_DOT.equals(kind)) {
                continue;
            }
            String threadId = Json.str(m, "thread_id", "");
            if (KIND_THREAD.equals(kind)
                    && !threadId.matches("^thr_[A-Za-z0-9_-]{1,64}$")) {
                continue;
            }
            String parent = Json.str(m, "parent_thread_id", "");
            Bot b = new Bot(
                threadId.isEmpty() ? null : threadId,
                Hub.str(m.get("title"), 120),
                Hub.str(m.get("model"), 80),
                Hub.str(m.get("provider"), 60),
                kind,
                parent.isEmpty() ? null : parent,
                // Absent means the server did not give a position,
                // which the ordering treats as last.
                Json.num(m, "project_order", 1_000_000L),
                Json.num(m, "menu_order", 1_000_000L));
            // One slot per bot, even if the server sends a row twice.
            if (!seen.add(b.key())) continue;
            out.add(b);
        }
        return out;
    }

    /** The menu: top-level bots only, sorted, cut at 24. */
    public static List<Bot> ordered(List<Bot> bots) {
        List<Bot> copy = new ArrayList<>();
        for (Bot b : bots) if (b.topLevel()) copy.add(b);
        List<Bot> snapshot = new ArrayList<>(copy);
        copy.sort((a, b) -> {
            if (a.projectOrder != b.projectOrder) {
                return Long.compare(a.projectOrder, b.projectOrder);
            }
            if (a.menuOrder != b.menuOrder) {
                return Long.compare(a.menuOrder, b.menuOrder);
            }
            return Integer.compare(snapshot.indexOf(a), snapshot.indexOf(b));
        });
        return copy.size() > MAX ? new ArrayList<>(copy.subList(0, MAX)) : copy;
    }

    // ── Naming ───────────────────────────────────────────────────────

    /** The readable form of a model id: vendor words, versions, dates
     *  and short codes are dropped; the last remaining word is used,
     *  or the first qualifier if nothing else is left, capitalised. */
    public static String modelName(String modelId) {
        if (modelId == null) {
            modelId = "";
        }
        String m = modelId.toLowerCase(Locale.ROOT);
        int slash = m.lastIndexOf('/');
        if (slash >= 0) {
            m = m.substring(slash + 1);
        }
        List<String> kept = new ArrayList<>();
        List<String> noise = new ArrayList<>();
        for (String tok : m.split("[^a-z0-9.]+")) {
            if (tok.isEmpty() || VENDOR.contains(tok)) {
                continue;
            }
            if (tok.matches("^v?[0-9][0-9.]*[a-z]?$")
                    || tok.matches("^[0-9]{6,}$")) {
                continue;
            }
            if (!tok.isEmpty()
                    && Character.isDigit(tok.charAt(0))
                    || tok.matches("^[a-z][0-9.]+$")
                    && tok.length() <= 3) {
                continue;
            }
            if (QUALIFIER.contains(tok)) {
                noise.add(tok);
            } else {
                kept.add(tok);
            }
        }
        String base;
        if (!kept.isEmpty()) {
            base = kept.get(kept.size() - 1);
        } else if (!noise.isEmpty()) {
            base = noise.get(0);
        } else {
            base = "";
        }
        if (base.isEmpty()) {
            return "";
        }
        if (ACRONYM.contains(base)) {
            return base.toUpperCase(Locale.ROOT);
        }
        return Character.toUpperCase(base.charAt(0)) + base.substring(1);
    }

    /** Vendor words a model id carries that say nothing about the model
     *  itself. */
    static final Set<String> VENDOR = new HashSet<>(Arrays.asList(
        "claude", "gemini", "gpt", "chatgpt", "anthropic", "google",
        "openai", "models", "model", "acp", "antigravity", "code",
        "agent", "custom"));

    /** Suffix words that only qualify a model name; used as the name only
     *  when nothing else is left. */
    static final Set<String> QUALIFIER = new HashSet<>(Arrays.asList(
        "preview", "latest", "exp", "experimental", "thinking", "instruct",
        "chat", "high", "low", "medium", "fast", "turbo", "mini", "nano",
        "lite", "pro", "flash", "max", "dev", "beta", "alpha", "it"));
    /** Acronym names, which are shown in upper case. */
    static final Set<String> ACRONYM = new HashSet<>(Arrays.asList("glm", "qwq"));

    /** A bot's display name with decoration stripped: the title is cut
     *  at each separator found, control characters removed, whitespace
     *  collapsed and the result held to 40 characters. */
    public static String botName(Bot b) {
        // Untitled gbot1 and Dot bots get their default names.
        if (KIND_GBOT1.equals(b.kind) && b.title.isEmpty()) {
            return "Gbot 1";
        }
        if (KIND_DOT.equals(b.kind) && b.title.isEmpty()) {
            return "Dot";
        }
        String s = b.title;
        for (String sep : new String[]{" · ", " | ", " — ", " – ", " - ", ": ", " ("}) {
            int i = s.indexOf(sep);
            if (i > 0) s = s.substring(0, i);
        }
        s = s.replaceAll("[\\u0000-\\u001f]", "").replaceAll("\\s+", " ").trim();
        if (s.length() > 40) s = s.substring(0, 40).trim();
        return s;
    }

    /** The name without a trailing number, unless that leaves nothing
     *  speakable. */
    public static String baseName(String name) {
        String base = name.replaceAll("\\s+[0-9]+$", "").trim();
        return WakeWords.normalizePhrase(base).isEmpty() ? name : base;
    }

    /** gbot1 and Dot always count as frontier; other bots do when their
     *  model or provider names a known hosted family. */
    public static boolean frontier(Bot b) {
        if (KIND_GBOT1.equals(b.kind) || KIND_DOT.equals(b.kind)) {
            return true;
        }
        String id = (b.model + " " + b.provider).toLowerCase(Locale.ROOT);
        for (String needle : new String[]{"claude", "opus", "sonnet", "haiku", "gpt", "codex",
                "openai", "gemini", "neon", "grok", "gbot"}) {
            if (id.contains(needle)) return true;
        }
        return false;
    }

    // ── The plan ─────────────────────────────────────────────────────

    /** A nickname cleaned the way a phrase gets cleaned. Returns "" when
     *  nothing speakable is left, which the caller reads as "no
     *  override". */
    public static String cleanCustom(String s) {
        String c = Hub.str(s, 40);
        return WakeWords.normalizePhrase(c).isEmpty() ? "" : c;
    }

    /** A bot's wake-word id: its key in lower case with '-' turned into
     *  '_', at most 32 characters. */
    public static String idFor(Bot b) {
        String key = b.key().toLowerCase(Locale.ROOT).replace('-', '_');
        if (key.length() > 32) {
            key = key.substring(0, 32);
        }
        return key;
    }

    /** The menu, named. A custom nickname always wins. With
     *  {@code naming} "model" a bot answers to its model name, numbered
     *  per model; otherwise, or when the model gives no name, it answers
     *  to its own name, shortened to its base name when that base is
     *  unique. Spoken forms are made distinct by suffixing duplicates. */
    public static List<Named> name(List<Bot> bots, String naming, Map<String, String> custom) {
        List<Bot> rows = ordered(bots);
        Map<String, String> names = custom == null ? Collections.<String, String>emptyMap() : custom;

        // How many bots share each spoken base name.
        Map<String, Integer> baseCounts = new HashMap<>();
        for (Bot b : rows) {
            String base = baseName(botName(b));
            baseCounts.merge(WakeWords.spokenForm(base), 1, Integer::sum);
        }

        Map<String, Integer> seen = new HashMap<>();
        List<String[]> drafts = new ArrayList<>(); // {name, how}
        for (Bot b : rows) {
            String model = modelName(b.model);
            String draft = null;
            if (!model.isEmpty()) {
                draft = model + " " + seen.merge(model, 1, Integer::sum);
            }
            String override = cleanCustom(names.get(b.key()));
            if (!override.isEmpty()) {
                drafts.add(new String[]{override, "custom"});
            } else if ("model".equals(naming) && draft != null) {
                drafts.add(new String[]{draft, "model"});
            } else {
                String own = botName(b);
                String base = baseName(own);
                String effective = !base.equals(own)
                    && baseCounts.getOrDefault(WakeWords.spokenForm(base), 0) == 1
                        ? base
                        : own;
                drafts.add(new String[]{effective, "name"});
            }
        }

        // Spoken forms have to be distinct: a later duplicate gets a
        // number appended.
        Map<String, Integer> taken = new HashMap<>();
        List<Named> out = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Bot b = rows.get(i);
            String phrase = drafts.get(i)[0];
            if (WakeWords.normalizePhrase(phrase).isEmpty()) {
                phrase = "Bot " + (i + 1); // nothing speakable left
            }
            String spoken = WakeWords.spokenForm(phrase);
            int n = taken.merge(spoken, 1, Integer::sum);
            if (n > 1) {
                // A name that already stands numbered ("Max 2") moves on to the next number.
                while (taken.containsKey(WakeWords.spokenForm(phrase + " " + n))) n++;
                phrase = phrase + " " + n;
                taken.merge(WakeWords.spokenForm(phrase), 1, Integer::sum);
            }
            out.add(new Named(b, idFor(b), phrase, drafts.get(i)[1],
                frontier(b)));
        }
        return out;
    }

    /** The menu as Hub.Entry rows. A bot's trained threshold and boost
     *  are used only when its current phrase has the spoken form it was
     *  trained on; otherwise neutral defaults apply. */
    public static Hub.Settings table(boolean on, List<Named> named, Set<String> linkReachable,
                                     Map<String, Trained> trained) {
        List<Hub.Entry> entries = new ArrayList<>();
        for (Named n : named) {
            String means = KIND_GBOT1.equals(n.bot.kind) ? "gbot1"
                : KIND_DOT.equals(n.bot.kind) ? "dot" : "local";
            Trained tr = trained == null ? null : trained.get(n.bot.key());
            boolean match = tr != null
                && WakeWords.spokenForm(tr.phrase).equals(WakeWords.spokenForm(n.phrase));
            entries.add(new Hub.Entry(n.id, n.phrase, n.phrase,
                KIND_THREAD.equals(n.bot.kind) ? n.bot.threadId : null, means,
                match ? tr.threshold : Hub.DEFAULT_THRESHOLD, match ? tr.boost : Hub.DEFAULT_BOOST,
                linkReachable == null || !linkReachable.contains(n.bot.key())));
        }
        return new Hub.Settings(on, entries);
    }

    /** Where speaking this bot's name sends you, in plain words. */
    public static String routeLabel(Named n) {
        if (KIND_GBOT1.equals(n.bot.kind)) {
            return "Goes to Gbot 1 (its DM inbox)";
        }
        if (KIND_DOT.equals(n.bot.kind)) {
            return "Goes to Dot (ChatGPT)";
        }
        String name = n.bot.title.isEmpty() ? n.bot.threadId : n.bot.title;
        return "Goes to the Console thread \"" + name + "\"";
    }

    /** How the reply is spoken, in plain words. */
    public static String voiceLabel(Named n) {
        return n.frontier
            ? "Reply: read out by the phone voice (live voice passthrough for this model is not built yet)"
            : "Reply: read out by the phone voice when the answer is finished";
    }

    /** What the user trained for one bot: the phrase and the settings
     *  tuned for it. */
    public static final class Trained {
        public final String phrase;
        public final double threshold;
        public final double boost;

        public Trained(String phrase, double threshold, double boost) {
            this.phrase = phrase;
            this.threshold = threshold;
            this.boost = boost;
        }
    }
}
