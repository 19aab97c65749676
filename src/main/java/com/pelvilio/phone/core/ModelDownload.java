/*
 * Downloads a model into a .part file next to the destination, resumes it across attempts, and
 * renames it into place only after both the size and the SHA-256 match. fetch handles the argument
 * checks, the retry loop and the final checks. transfer makes one HTTP attempt, throwing
 * IOException for errors worth retrying and Failed for errors that are not. The static
 * retryScalePermille is shared by every download and scales the Backoff waits between attempts.
 */
package com.pelvilio.phone.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

/** Fetching model bytes: where a download may come from, when it is resumed, and how
 *  it is checked. No Android here. */
public final class ModelDownload {

    /** Scales retry waits, in thousandths (1000 = real waits). */
    public static volatile long retryScalePermille = 1000;

    private ModelDownload() {}

    /** Only secure transport may carry model bytes; plain http is accepted only for
     *  127.0.0.1 or localhost. */
    public static boolean allowedUrl(String url) {
        if (url == null) return false;
        if (url.startsWith("https://")) return true;
        // The trailing colon means plain http needs an explicit port, so plain http to localhost
        // without a port number is refused.
        return url.startsWith("http://127.0.0.1:") || url.startsWith("http://localhost:");
    }

    public interface Progress {
        /** @param done bytes now in the file, counting any resumed prefix.
         *  @param total the expected size from the catalogue. */
        void update(long done, long total);
    }

    public static final class Failed extends Exception {
        /**
         * A short code such as network, bad_hash or cancelled that callers can branch on, kept
         * beside the readable message.
         */
        public final String reason;
        public Failed(String reason, String message) { super(message); this.reason = reason; }
    }

    /**
     * Download {@code url} into {@code dest}, verifying size and SHA-256.
     *
     * A partial file from an earlier attempt is resumed (HTTP Range), not thrown
     * away. A bad size or checksum deletes the partial.
     *
     * Returns {@code dest} on success. Retries network errors up to four attempts.
     */
    public static File fetch(String url, File dest, long expectedBytes,
                             String sha256, AtomicBoolean cancel, Progress progress)
            throws Failed {
        if (!allowedUrl(url)) throw new Failed("bad_args", "Only https addresses are used for downloads.");
        if (dest.isFile()) {
            // A different file with the same name must never be overwritten or accepted.
            if (dest.length() == expectedBytes && sha256Of(dest).equals(sha256)) return dest;
            throw new Failed("exists", "A different file with this name is already on the phone.");
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new Failed("failed", "Could not make the models folder.");
        }
        // The partial sits beside the final name, so a later call with the same destination picks
        // it up and resumes it.
        File part = new File(dest.getPath() + ".part");
        if (part.length() > expectedBytes) part.delete();   // larger than promised: start over

        Backoff backoff = new Backoff();
        int attempt = 0;
        while (true) {
            // Checked before every attempt, including the first.
            if (cancel != null && cancel.get()) throw new Failed("cancelled", "Download stopped. It resumes where it left off.");
            try {
                transfer(url, part, expectedBytes, cancel, progress);
                break;
            } catch (IOException e) {
                if (++attempt >= 4) {
                    throw new Failed("network", "The download stopped: " + e.getMessage() + ". Try again to resume.");
                }
                // With retryScalePermille at 250 each wait is a quarter of the Backoff delay, and
                // at 0 there is no wait at all.
                sleep(backoff.nextDelayMs() * retryScalePermille / 1000);
            }
        }

        // A partial that was already complete before any request still reaches these checks, so a
        // bad leftover file is removed here.
        if (part.length() != expectedBytes) {
            part.delete();
            throw new Failed("bad_size", "The file had the wrong size, so it was removed.");
        }
        if (!sha256Of(part).equals(sha256)) {
            part.delete();
            throw new Failed("bad_hash", "The file did not match its fingerprint, so it was removed.");
        }
        // The rename must not replace a file that appeared while we were downloading.
        if (dest.exists()) {
            throw new Failed("exists", "A file with this name appeared during the download.");
        }
        if (!part.renameTo(dest)) throw new Failed("failed", "Could not finish the file.");
        return dest;
    }

    /** One attempt: fill {@code part} until it reaches {@code expected}, resuming if
     *  it already holds bytes. Throws IOException on anything a retry can fix. */
    private static void transfer(String url, File part, long expected,
                                 AtomicBoolean cancel, Progress progress)
            throws IOException, Failed {
        long have = part.isFile() ? part.length() : 0;
        if (have == expected) return;   // already complete: just verify upstream

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(60_000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "PelviLio-Phone/" + Wire.APP_VERSION);
        // For example, a partial of 500000000 bytes asks for bytes=500000000-, which is the rest
        // of the file.
        if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
        try {
            int code = conn.getResponseCode();
            // A 206 counts as resuming only when bytes were actually requested; a 200 means the
            // whole file is coming.
            boolean resumed = code == HttpURLConnection.HTTP_PARTIAL && have > 0;
            if (!resumed) {
                if (code != HttpURLConnection.HTTP_OK) {
                    if (code == 416 && have == expected) return;
                    // These become Failed rather than IOException, so fetch does not retry them;
                    // every other unexpected status is retried.
                    if (code == HttpURLConnection.HTTP_UNAUTHORIZED
                        || code == HttpURLConnection.HTTP_FORBIDDEN) {
                        throw new Failed("denied", "The model page needs a sign-in or licence acceptance on Hugging Face.");
                    }
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        throw new Failed("not_found", "The model file is not there any more.");
                    }
                    throw new IOException("HTTP " + code);
                }
                have = 0;   // server ignored the Range: take the whole file from byte 0
            }
            // Guard against a redirect off https to somewhere unexpected.
            if (conn.getURL() != null && !allowedUrl(conn.getURL().toString())) {
                throw new Failed("bad_args", "The download was sent to an address that is not https.");
            }
            long done = have;
            long reported = 0;
            byte[] buf = new byte[65536];
            // The output appends only when resuming; otherwise the part file is started again from
            // empty.
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(part, resumed)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (cancel != null && cancel.get()) {
                        throw new Failed("cancelled", "Download stopped. It resumes where it left off.");
                    }
                    done += n;
                    // Stops before writing the chunk that would pass the expected size, so the
                    // part file never grows beyond it.
                    if (done > expected) {
                        throw new Failed("bad_size", "The server sent more than the expected size.");
                    }
                    out.write(buf, 0, n);
                    // Progress is reported at most once per MiB of new data, plus a final call
                    // after the stream ends.
                    if (progress != null && done - reported >= 1_048_576) {
                        progress.update(done, expected);
                        reported = done;
                    }
                }
            }
            if (progress != null) progress.update(done, expected);
            // A short stream becomes an IOException, so the next attempt resumes from whatever was
            // written.
            if (done != expected) {
                throw new IOException("connection ended at " + done + " of " + expected + " bytes");
            }
        } finally {
            conn.disconnect();
        }
    }

    /** SHA-256 of a file, streamed so a large model never loads into memory. */
    public static String sha256Of(File f) {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) d.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Writes two lowercase hex digits per byte, the same lowercase form that ModelCatalog
            // requires of published hashes.
            for (byte b : d.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            // Any read or digest failure returns an empty string instead of an exception.
            return "";
        }
    }

    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
