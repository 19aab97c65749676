package com.pelvilio.phone.core;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pure JVM helpers for the "paste pictures into the chat" feature: mime
 * policy, filenames, base64 chunking, and the injected-JS builders.
 *
 * <p>Image bytes are delivered to the page in bounded base64 chunks, then
 * turned into a real {@code File} in page context and set on the composer's
 * {@code input[type=file]}, followed by a {@code change} event.
 */
public final class PasteImage {

    /** Per-image size ceiling in bytes. */
    public static final int MAX_BYTES = 15 * 1024 * 1024;

    /** Base64 chunk size in chars. */
    public static final int CHUNK_CHARS = 512 * 1024;

    /** Image mime types accepted for pasting. */
    public static final String[] MIME_TYPES = {
        "image/png", "image/jpeg", "image/gif", "image/webp", "image/heic", "image/heif"
    };

    private PasteImage() {}

    /**
     * True when {@code mime} (parameters ignored, case-insensitive) is one of
     * {@link #MIME_TYPES}. {@code null}/blank/unknown → false.
     *
     * @param mime raw clipboard mime string, maybe with parameters
     */
    public static boolean accepted(String mime) {
        if (mime == null) {
            return false;
        }
        // Trim and lowercase before cutting at ';', so "IMAGE/PNG; x=1" reduces to "image/png".
        // The membership test below is exact.
        String bare = mime.trim().toLowerCase(Locale.ROOT);
        int semi = bare.indexOf(';');
        if (semi >= 0) {
            bare = bare.substring(0, semi).trim();
        }
        // Aliases are not in the list, so "image/jpg" or "image/x-png" is rejected.
        return Arrays.asList(MIME_TYPES).contains(bare);
    }

    /**
     * Picks the first accepted image mime among those a clip advertises.
     *
     * @param advertisedMimes the MIME types the clip description advertises
     * @return the normalized accepted image mime, or {@code null} if none accepted
     */
    public static String pick(List<String> advertisedMimes) {
        if (advertisedMimes == null) {
            return null;
        }
        for (String m : advertisedMimes) {
            if (accepted(m)) {
                // Return the normalized form so the File type in attachScript matches the value
                // that passed accepted().
                return normal(m);
            }
        }
        return null;
    }

    /** Bare lowercase mime with parameters stripped — the exact {@code File.type}. */
    static String normal(String mime) {
        // Same normalization as accepted(), but mime must be non-null. pick() calls this only
        // after accepted() returns true.
        String bare = mime.trim().toLowerCase(Locale.ROOT);
        int semi = bare.indexOf(';');
        return semi >= 0 ? bare.substring(0, semi).trim() : bare;
    }

    /** File extension for an accepted mime; anything unknown maps to png. */
    public static String extension(String mime) {
        switch (normal(mime)) {
            case "image/jpeg": return "jpg";
            case "image/gif": return "gif";
            case "image/webp": return "webp";
            case "image/heic": return "heic";
            case "image/heif": return "heif";
            // "image/png" and every unlisted mime end up here.
            default: return "png";
        }
    }

    /**
     * Filename shown in the chat chip, e.g. {@code pasted-20260710-143205.png}.
     *
     * @param mime       accepted mime
     * @param epochMs    capture time
     * @param zone       timezone for the stamp
     */
    public static String fileName(String mime, long epochMs, TimeZone zone) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.ROOT
        // keeps the digits ASCII, so the name still passes attachScript's filename check.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        fmt.setTimeZone(zone);
        return "pasted-" + fmt.format(new Date(epochMs)) + "." + extension(mime);
    }

    /**
     * Splits base64 {@code data} into ≤ {@link #CHUNK_CHARS} pieces. Base64
     * has no quotes/backslashes so pieces embed safely in a single-quoted JS
     * string with no escaping.
     */
    public static List<String> chunks(String data) {
        // Null or empty data yields no pieces at all, not one empty piece.
        if (data == null || data.isEmpty()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        // Each step is CHUNK_CHARS = 524,288 chars. For example, 1,300,000 chars gives pieces of
        // 524,288, 524,288 and 251,424.
        for (int i = 0; i < data.length(); i += CHUNK_CHARS) {
            out.add(data.substring(i, Math.min(data.length(), i + CHUNK_CHARS)));
        }
        return out;
    }

    /**
     * JS that appends one base64 {@code piece} to the page's paste buffer.
     * {@code key} is validated to alphanumerics and {@code piece} to base64
     * characters so both are safe to embed in a string literal.
     *
     * @throws IllegalArgumentException if {@code key} or {@code piece} is malformed
     */
    public static String pieceScript(String key, String piece) {
        // The key must be 6–40 alphanumerics. The piece may be empty but may hold only base64
        // characters. The key or piece must not be null, or matches() throws.
        if (!key.matches("[A-Za-z0-9]{6,40}") || !piece.matches("[A-Za-z0-9+/=]*")) {
            throw new IllegalArgumentException("bad piece");
        }
        // Pieces are buffered per key on window.__augPaste, so two pastes with different keys
        // never mix. The array is created by the first piece.
        return "(function(){var p=window.__augPaste=window.__augPaste||{};"
                + "(p['" + key + "']=p['" + key + "']||[]).push('" + piece + "');return 1})()";
    }

    /**
     * JS that materializes the buffered pieces for {@code key} into a real
     * {@code File} and attaches it to the chat composer's file input, then
     * clears the buffer and dispatches a {@code change} event.
     *
     * @param key      client id used during chunk delivery
     * @param mime     accepted mime (used for the File type)
     * @param fileName staged chip filename
     * @throws IllegalArgumentException on unsafe inputs
     */
    public static String attachScript(String key, String mime, String fileName) {
        // The filename's character set cannot close the quoted JS literal. Names from fileName()
        // always fit it.
        if (!key.matches("[A-Za-z0-9]{6,40}") || !accepted(mime)
                || !fileName.matches("[A-Za-z0-9._-]{1,80}")) {
            throw new IllegalArgumentException("bad args");
        }
        // The buffer is removed before any other step, so it is cleared whatever the outcome. The
        // script returns 'gone' when nothing was buffered, 'no_composer' when no visible input
        // exists, else 'ok'.
        return "(function(k,mime,name){"
                + "var all=window.__augPaste||{};var parts=all[k];delete all[k];"
                + "if(!parts)return 'gone';"
                + "var bin=atob(parts.join(''));var u=new Uint8Array(bin.length);"
                + "for(var i=0;i<bin.length;i++)u[i]=bin.charCodeAt(i);"
                + "var f=new File([u],name,{type:mime,lastModified:Date.now()});"
                // Among visible `.group/promptbox` containers, take the file input
                // of the lowest one; hidden or zero-size containers are skipped.
                + "var boxes=document.querySelectorAll('.group\\\\/promptbox');var best=null,top=-1e9;"
                + "for(var j=0;j<boxes.length;j++){var b=boxes[j];"
                + "var st=getComputedStyle(b);if(st.display==='none'||st.visibility==='hidden')continue;"
                + "var r=b.getBoundingClientRect();if(r.width<=0||r.height<=0)continue;"
                + "var inp=b.querySelector('input[type=\"file\"]');if(inp&&r.top>top){best=inp;top=r.top}}"
                + "if(!best)return 'no_composer';"
                + "var dt=new DataTransfer();dt.items.add(f);best.files=dt.files;"
                + "best.dispatchEvent(new Event('change',{bubbles:true}));return 'ok'"
                + "})('" + key + "','" + normal(mime) + "','" + fileName + "')";
    }

    /** JS that discards any partial buffer for {@code key}. */
    public static String dropScript(String key) {
        if (!key.matches("[A-Za-z0-9]{6,40}")) {
            throw new IllegalArgumentException("bad key");
        }
        // This is a no-op when no buffer exists for the key.
        return "(function(){if(window.__augPaste)delete window.__augPaste['" + key + "'];return 1})()";
    }
}
