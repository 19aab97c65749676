package com.pelvilio.phone.core;

import java.util.List;

// SKELETON: signatures only; the issue that owns this class fills its behaviour.
public final class AmbientAsrPlan {
    private AmbientAsrPlan() {}
    public static final class File {
        public final String path; public final long bytes; public final String sha256;
        public File(String path, long bytes, String sha256) { this.path = path; this.bytes = bytes; this.sha256 = sha256; }
    }
    public static final class Manifest {
        public final List<File> files; public final long total;
        Manifest(List<File> files, long total) { this.files = files; this.total = total; }
        public String marker() { throw new UnsupportedOperationException(); }
        public String url(File f) { throw new UnsupportedOperationException(); }
    }
    public static Manifest manifest(String json) { throw new UnsupportedOperationException(); }
    public static long spaceNeeded(Manifest m) { throw new UnsupportedOperationException(); }
}
