package com.pelvilio.phone.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** The Listening Mode speech model's manifest (assets/ambient-asr-manifest.json): which
 *  files make it up, where each comes from on Hugging Face, how big each is and its
 *  SHA-256. Every name is checked before it becomes a URL or a file. PURE. */
public final class AmbientAsrPlan {

    /** A plain file name in the model folder: no folders, no leading dot. */
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9._-]{0,95}$");
    private static final Pattern SHA = Pattern.compile("^[0-9a-f]{64}$");
    /** Disk space is handed out in blocks; a file takes whole blocks. */
    private static final long BLOCK = 4096;

    private AmbientAsrPlan() {}

    /** One model file: its name in the model folder, exact size and hash. */
    public static final class File {
        public final String path;
        public final long bytes;
        public final String sha256;

        public File(String path, long bytes, String sha256) {
            this.path = path;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /** The whole model, pinned to one repo commit. */
    public static final class Manifest {
        public final String repo, revision;
        public final List<File> files;
        /** The sum of the files' sizes. */
        public final long total;

        Manifest(String repo, String revision, List<File> files) {
            this.repo = repo;
            this.revision = revision;
            this.files = Collections.unmodifiableList(new ArrayList<>(files));
            long t = 0;
            for (File f : files) t += f.bytes;
            this.total = t;
        }

        /** The file written once every file is verified. It names the revision, so files
         *  verified for another manifest never count as ready. */
        public String marker() {
            return ".verified-" + revision.substring(0, 12);
        }

        /** The pinned download address of one file. */
        public String url(File f) {
            return ModelCatalog.HF + "/" + repo + "/resolve/" + revision + "/" + f.path;
        }
    }

    /** Reads the manifest {repo, revision, files:[{path, bytes, sha256}]}. Throws
     *  IllegalArgumentException when any part is missing or unsafe. */
    public static Manifest manifest(String json) {
        Map<String, Object> m = Json.parseObject(json);
        String repo = Json.str(m, "repo", "");
        String revision = Json.str(m, "revision", "");
        if (!ModelCatalog.validRepo(repo)) throw new IllegalArgumentException("bad repo");
        if (!ModelCatalog.validRevision(revision)) throw new IllegalArgumentException("bad revision");
        Object rows = m.get("files");
        if (!(rows instanceof List) || ((List<?>) rows).isEmpty()) {
            throw new IllegalArgumentException("no files");
        }
        List<File> files = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        for (Object o : (List<?>) rows) {
            if (!(o instanceof Map)) throw new IllegalArgumentException("bad file entry");
            Map<?, ?> r = (Map<?, ?>) o;
            String path = Json.str(r, "path", "");
            long bytes = Json.num(r, "bytes", -1);
            String sha = Json.str(r, "sha256", "");
            // A name used twice would let one download overwrite the other.
            if (!NAME.matcher(path).matches() || seen.contains(path)) {
                throw new IllegalArgumentException("bad file name: " + path);
            }
            if (bytes <= 0 || !SHA.matcher(sha).matches()) {
                throw new IllegalArgumentException("bad size or hash: " + path);
            }
            seen.add(path);
            files.add(new File(path, bytes, sha));
        }
        return new Manifest(repo, revision, files);
    }

    /** Bytes the model takes on disk: each file in whole blocks, plus a block for the
     *  marker. A download goes into a .part file that is renamed, never copied, so no file
     *  needs room twice. */
    public static long spaceNeeded(Manifest m) {
        long need = BLOCK;
        for (File f : m.files) need += (f.bytes + BLOCK - 1) / BLOCK * BLOCK;
        return need;
    }
}
