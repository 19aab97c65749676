package com.pelvilio.phone.core;

import java.io.File;
import java.io.IOException;

/**
 * Confines path access to a root directory given at construction.
 * Platform-free so it can be used and tested without a device.
 */
public final class PathGuard {

    private final File root;
    private final String rootPath;

    /** @param rootDir the confinement root; canonicalized once. */
    public PathGuard(File rootDir) throws IOException {
        // Canonicalize once so inside() compares canonical paths on both sides. A symlinked root
        // is resolved to its target here.
        this.root = rootDir.getCanonicalFile();
        this.rootPath = root.getPath();
    }

    /** The confinement root. */
    public File root() {
        return root;
    }

    /**
     * Resolves a client-supplied {@code path} value to a confined File.
     * Rejects NUL and backslash characters, overlong paths, {@code ..}
     * segments, and anything whose canonical form is outside the root.
     * Absolute paths are accepted only when they land inside the root.
     *
     * @throws Denied when the path is malformed or escapes the root
     */
    public File resolve(String raw) throws Denied, IOException {
        // Null is treated as "", which resolves to the root itself.
        String p = (raw == null) ? "" : raw;
        if (p.indexOf('\0') >= 0) {
            throw new Denied("That path has a character that is not allowed.");
        }
        if (p.indexOf('\\') >= 0) {
            throw new Denied("Use / between folders.");
        }
        if (p.length() > 4096) {
            throw new Denied("That path is too long.");
        }
        // The -1 limit keeps trailing empty segments. ".." is refused before any filesystem
        // lookup, even where canonicalization would stay inside.
        for (String seg : p.split("/", -1)) {
            if (seg.equals("..")) {
                throw new Denied("Paths cannot go up a folder with \"..\".");
            }
        }
        // A leading "/" is taken as absolute. Anything else is joined onto the root.
        File target = p.startsWith("/") ? new File(p) : new File(root, p);
        // getCanonicalFile resolves symlinks, so a link inside the root that points elsewhere
        // fails the check below.
        File canon = target.getCanonicalFile();
        if (!inside(canon)) {
            throw new Denied("Only shared storage can be read.");
        }
        return canon;
    }

    /** True when {@code file} is the root or a descendant of it. */
    public boolean inside(File file) {
        // Meant for canonical files. This is a plain string comparison with no filesystem lookup.
        String fp = file.getPath();
        if (fp.equals(rootPath)) {
            return true;
        }
        // The separator is appended so a sibling like "/data/root2" is not taken to be inside
        // "/data/root".
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return fp.startsWith(prefix);
    }

    /**
     * Path relative to the root, for display. Returns "" for the root itself,
     * the relative part otherwise, or the full path as a fallback (never throws).
     */
    public String relative(File file) {
        String fp = file.getPath();
        if (fp.equals(rootPath)) {
            return "";
        }
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        // A file outside the root comes back as its full path, unchanged.
        return fp.startsWith(prefix) ? fp.substring(prefix.length()) : fp;
    }

    /**
     * Extracts the opaque id from a {@code shared:<id>} value, or null when
     * {@code raw} is not a shared handle. The id must be [A-Za-z0-9_-]{1,64}.
     *
     * @throws Denied when {@code raw} names a shared handle but the id is
     *         malformed/overlong
     */
    public static String sharedId(String raw) throws Denied {
        if (raw == null || !raw.startsWith("shared:")) {
            return null;
        }
        String id = raw.substring("shared:".length());
        // An empty id ("shared:" alone) is rejected, as are ids over 64 chars.
        if (!id.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new Denied("That shared item id is not valid.");
        }
        return id;
    }

    /** A read was refused; the message is meant to be shown to the user. */
    public static final class Denied extends Exception {
        public Denied(String message) {
            super(message);
        }
    }
}
