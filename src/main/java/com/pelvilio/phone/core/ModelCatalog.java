/*
 * Describes the models that can be downloaded and checks every field that later forms a URL or a
 * file name. An Entry comes from one of three places: the pinned BUILT_IN list, fromRepo working
 * from a Hugging Face listing, or fromMap working from stored data, which rejects anything that
 * fails valid. For a listing, parseTree reads the tree JSON fetched from treeUrl, pick ranks the
 * files by quant preference within a size budget, and fromRepo turns the chosen file into an
 * Entry.
 */
package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** The models offered for download, the file to choose from a repo, and how to store
 *  them. Pure rules only: every name from Hugging Face is allow-listed before it
 *  becomes a path. */
public final class ModelCatalog {

    /** Where models are fetched from. */
    public static final String HF = "https://huggingface.co";

    /** A public model: exact repo and commit, exact file, exact size, exact hash. */
    public static final class Entry {
        public final String id;          // safe local name, unique
        public final String name;
        public final String repo;        // owner/name on Hugging Face
        public final String revision;    // commit sha — what actually downloads
        public final String file;        // file inside that repo
        /**
         * Exact size in bytes, and valid requires it to be above zero.
         */
        public final long bytes;
        public final String sha256;
        public final String license;

        public Entry(String id, String name, String repo, String revision,
                     String file, long bytes, String sha256, String license) {
            this.id = id;
            this.name = name;
            this.repo = repo;
            this.revision = revision;
            this.file = file;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.license = license;
        }

        /**
         * Because the revision is a full commit hash rather than a branch, the same URL keeps
         * naming the same file content.
         */
        public String url() {
            return HF + "/" + repo + "/resolve/" + revision + "/" + file;
        }

        public String localName() {
            // The stored name comes from the id, not from the repo file name, so two repos that
            // share a file name do not clash as long as their ids differ.
            return safeLocalName(id) + ".gguf";
        }

        public Map<String, Object> toMap() {
            // Uses the same keys that fromMap reads, so a saved entry can be rebuilt, and it is
            // validated again when it is.
            return Json.map("id", id, "name", name, "repo", repo,
                "revision", revision, "file", file, "bytes", bytes,
                "sha256", sha256, "license", license);
        }
    }

    /** Owner/name only; no dots escaping the host, no spaces, no control characters. */
    private static final Pattern REPO =
        Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,95}/[A-Za-z0-9][A-Za-z0-9._-]{0,95}$");

    /**
     * Lowercase only: a 40-character commit hash written in uppercase is rejected.
     */
    private static final Pattern REV = Pattern.compile("^[0-9a-f]{40}$");
    /**
     * The same rule applies to the 64-character SHA-256 hex digest, which parseTree also uses for
     * published hashes.
     */
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");

    /** A GGUF path inside the repo: no traversal, no backslashes, no absolute path. */
    private static final Pattern FILE =
        Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._/-]{0,200}\\.gguf$");

    /** Starter models, pinned to exact commits with hashes. */
    public static final List<Entry> BUILT_IN = Collections.unmodifiableList(Arrays.asList(
        new Entry("qwen3.5-0.8b-q4_k_m",
            "Qwen3.5 0.8B (fast, 0.5 GB)",
            "unsloth/Qwen3.5-0.8B-GGUF",
            "6ab461498e2023f6e3c1baea90a8f0fe38ab64d0",
            "Qwen3.5-0.8B-Q4_K_M.gguf",
            532_517_120L,
            "bd258782e35f7f458f8aced1adc053e6e92e89bc735ba3be89d38a06121dc517",
            "apache-2.0"),
        new Entry("qwen3.5-2b-q4_k_m",
            "Qwen3.5 2B (balanced, 1.3 GB)",
            "unsloth/Qwen3.5-2B-GGUF",
            "f6d5376be1edb4d416d56da11e5397a961aca8ae",
            "Qwen3.5-2B-Q4_K_M.gguf",
            1_280_835_840L,
            "aaf42c8b7c3cab2bf3d69c355048d4a0ee9973d48f16c731c0520ee914699223",
            "apache-2.0"),
        new Entry("gemma-4-e2b-it-q4_k_m",
            "Gemma 4 E2B (best answers, 3.1 GB)",
            "unsloth/gemma-4-E2B-it-GGUF",
            "0314792d7f1f7e229411f620751375812bb9faf2",
            "gemma-4-E2B-it-Q4_K_M.gguf",
            3_106_738_272L,
            "740185b21d22ceb83a11c3aa62ad5842ef32c70f6096d756bbee85a1e4ec34b8",
            "apache-2.0")
    ));

    private ModelCatalog() {}

    public static boolean validRepo(String repo) {
        // The pattern allows dots inside names, so .. is refused separately. For example,
        // owner/a..b matches REPO but fails here.
        return repo != null && REPO.matcher(repo).matches() && !repo.contains("..");
    }

    public static boolean validRevision(String rev) {
        return rev != null && REV.matcher(rev).matches();
    }

    public static boolean valid(Entry e) {
        // Name and license are not checked; id only has to be non-empty because localName
        // sanitises it.
        return e != null
            && validRepo(e.repo)
            && validRevision(e.revision)
            && e.file != null && FILE.matcher(e.file).matches() && !e.file.contains("..")
            && e.sha256 != null && SHA.matcher(e.sha256).matches()
            && e.bytes > 0
            && e.id != null && !e.id.isEmpty();
    }

    /** A filesystem-safe file name derived only from allow-listed characters. */
    public static String safeLocalName(String s) {
        StringBuilder out = new StringBuilder();
        // Lowercases with Locale.ROOT so the result does not depend on the device language, then
        // turns every character other than a letter, digit, dot, dash or underscore into an
        // underscore. For example, Owner/Repo Q4 becomes owner_repo_q4.
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            if (Character.isLetterOrDigit(c) || c == '.' || c == '-' || c == '_') out.append(c);
            else out.append('_');
        }
        // Leading dots are stripped so the result never starts with a dot, and a name left empty,
        // as with ..., becomes model.
        String r = out.toString().replaceAll("^\\.+", "");
        if (r.isEmpty()) r = "model";
        // Capped at 80 characters before .gguf is appended.
        if (r.length() > 80) r = r.substring(0, 80);
        return r;
    }

    // ---------------------------------------------------------------------
    // Searching Hugging Face: turning their listing into safe Entries.
    // ---------------------------------------------------------------------

    public static String modelInfoUrl(String repo) {
        return HF + "/api/models/" + repo;
    }

    public static String treeUrl(String repo, String revision) {
        return HF + "/api/models/" + repo + "/tree/" + revision + "?recursive=1";
    }

    /** A file Hugging Face offers, with the hash it publishes. */
    public static final class RepoFile {
        public final String path;
        public final long bytes;
        public final String sha256;

        RepoFile(String path, long bytes, String sha256) {
            this.path = path; this.bytes = bytes; this.sha256 = sha256;
        }
    }

    /** The tree listing lives behind Git LFS: the hash is published there, not as a
     *  top-level sha field. Files without it are left out. */
    @SuppressWarnings("unchecked")
    public static List<RepoFile> parseTree(String json) {
        List<RepoFile> out = new ArrayList<>();
        // Anything other than a JSON array at the top level gives an empty list.
        Object root = Json.parse(json);
        if (!(root instanceof List)) return out;
        for (Object o : (List<Object>) root) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> m = (Map<String, Object>) o;
            String path = Json.str(m, "path", "");
            // An item with no type is treated as a file, while directories and other types are
            // skipped.
            String type = Json.str(m, "type", "file");
            if (!"file".equals(type)) continue;
            if (!path.toLowerCase(Locale.ROOT).endsWith(".gguf")) continue;
            // Only items with an lfs block qualify, and both the hash and the size are taken from
            // it. A non-hex oid or a size of zero or less drops the file.
            Map<String, Object> lfs = Json.obj(m, "lfs");
            if (lfs == null) continue;
            String sha = Json.str(lfs, "oid", "");
            long bytes = Json.num(lfs, "size", -1);
            if (!SHA.matcher(sha).matches() || bytes <= 0) continue;
            out.add(new RepoFile(path, bytes, sha));
        }
        return out;
    }

    /** Files that are not whole chat models and must never be offered. */
    static boolean notAModel(String path) {
        String p = path.toLowerCase(Locale.ROOT);
        // The checks run on the lowercased base name, except the mtp/ folder test, which uses the
        // whole path. For example, model-00001-of-00003.gguf is a split part and is excluded.
        String base = p.substring(p.lastIndexOf('/') + 1);
        return base.startsWith("mmproj")            // image-projector add-on, not a model
            || base.contains("imatrix")
            || base.matches(".*-\\d{5}-of-\\d{5}\\.gguf") // a split part, unusable alone
            || p.startsWith("mtp/") || base.startsWith("mtp-") || base.contains("draft");
    }

    /** Quant labels in order of preference, best first. */
    static final String[] PREFERRED = {
        "Q4_K_M", "Q4_K_S", "Q4_0", "IQ4_NL", "IQ4_XS", "Q5_K_M", "Q5_K_S", "Q3_K_M", "Q6_K", "Q8_0"
    };

    static int rank(RepoFile f, long budget) {
        // Returns -1 to exclude a file; otherwise it returns a rank where lower is better.
        if (notAModel(f.path)) return -1;
        if (f.bytes > budget) return -1;     // does not fit in the phone's room
        String p = f.path.toUpperCase(Locale.ROOT);
        // Dynamic ("UD") quants sort immediately after the plain file of the same width.
        int bonus = p.contains("UD-") ? 1 : 0;
        for (int i = 0; i < PREFERRED.length; i++) {
            // The first label in list order wins, and it must sit between a dash, underscore or
            // dot and the .gguf dot. For example, Name-Q6_K.gguf ranks 16, and Name-UD-Q4_K_M.gguf
            // ranks 1, right after a plain Q4_K_M at 0.
            if (p.contains("-" + PREFERRED[i] + ".") || p.contains("_" + PREFERRED[i] + ".")
                || p.contains("." + PREFERRED[i] + "."))
                return i * 2 + bonus;
        }
        return 100;   // fits, but not a listed quant: only if no listed one does
    }

    /** Choose the best single file to offer automatically: the most preferred quant
     *  that fits, the smaller file on a tie, otherwise any other file that fits, with
     *  half- and full-precision files last. Null if nothing fits. */
    public static RepoFile pick(List<RepoFile> files, long budget) {
        RepoFile best = null;
        int bestRank = Integer.MAX_VALUE;
        for (RepoFile f : files) {
            int r = rank(f, budget);
            if (r < 0) continue;
            // Among unlabelled files, half- and full-precision ones come last.
            String p = f.path.toUpperCase(Locale.ROOT);
            // Any path containing F16 also covers BF16. These unlabelled full-size files move to
            // 200, behind every other file that fits.
            if (r == 100 && (p.contains("BF16") || p.contains("F16") || p.contains("F32"))) {
                r = 200;
            }
            // best is never null on a tie, because bestRank leaves Integer.MAX_VALUE only when
            // best is set, and ranks never go above 200.
            if (r < bestRank || (r == bestRank && f.bytes < best.bytes)) {
                best = f; bestRank = r;
            }
        }
        return best;
    }

    public static Entry fromRepo(String repo, String revision, RepoFile f) {
        // Drops any folder part, so sub/Name-Q4_K_M.gguf gives the base Name-Q4_K_M.
        String file = f.path.substring(f.path.lastIndexOf('/') + 1);
        String base = file.replaceAll("(?i)\\.gguf$", "");
        // For repo owner/Repo this makes the id owner_repo_name-q4_k_m, which puts the repo into
        // the id as well as the file.
        String id = safeLocalName(repo.replace('/', '_') + "_" + base);
        // Uses decimal gigabytes, so 1_280_835_840 bytes show as 1.3 GB.
        String gb = String.format(Locale.ROOT, "%.1f GB", f.bytes / 1_000_000_000.0);
        return new Entry(id,
            base + " (" + gb + ")",
            repo, revision, f.path, f.bytes, f.sha256,
            "see model page");
    }

    // ---------------------------------------------------------------------
    // User entries: accepted only if every field is individually valid.
    // ---------------------------------------------------------------------

    public static Entry fromMap(Map<?, ?> m) {
        // Missing strings read as empty and missing bytes read as -1, and valid rejects both, so
        // an incomplete record yields null.
        Entry e = new Entry(
            Json.str(m, "id", ""),
            Json.str(m, "name", ""),
            Json.str(m, "repo", ""),
            Json.str(m, "revision", ""),
            Json.str(m, "file", ""),
            Json.num(m, "bytes", -1),
            Json.str(m, "sha256", ""),
            Json.str(m, "license", ""));
        return valid(e) ? e : null;
    }
}
