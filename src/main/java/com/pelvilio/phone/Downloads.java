package com.pelvilio.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.WebPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/// The download seam, both doors.
///
/// A plain https link goes to DownloadManager: the system owns the
/// notification, and the download keeps going if you close the app.
///
/// A blob: file is different: the only holder of those bytes is the page.
/// So the page hands them over in pieces through evaluateJavascript and we
/// reassemble them. Files this way are capped at 25 MB.
///
/// Everything lands in the Downloads folder.
final class Downloads {
    private Downloads() {}

    /**
     * 25 × 1024 × 1024 = 26,214,400 bytes. It is checked against the raw blob size, before the
     * base64 encoding grows it by about 4/3.
     */
    final static int MAX_BLOB = 25 * 1024 * 1024;
    /**
     * Each reply carries at most 524,288 base64 characters.
     */
    final private static int CHUNK = 512 * 1024;

    /// Ask, then save. The Save button is enabled only after a short delay,
    /// so a tap still in flight when the dialog arrives does not answer it.
    static void start(Activity a, WebView web, String url, String ua,
                      String cd, String mimetype) {
        // The sanitized name is used for the dialog title, for DownloadManager and for MediaStore
        // alike.
        String name = WebPolicy.safeFileName(URLUtil.guessFileName(url, cd, mimetype));
        AlertDialog d = new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Save " + name + "?")
            .setMessage("It goes to Downloads on this phone. Other apps "
                + "that can read your files can read it too.")
            .setPositiveButton("Save", (x, w) -> save(a, web, url, ua, mimetype, name))
            .setNegativeButton("Cancel", null)
            .create();
        d.setOnShowListener(x -> {
            Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok == null) return;
            ok.setEnabled(false);
            // The 700 ms delay is what the class comment's "short delay" refers to.
            ok.postDelayed(() -> ok.setEnabled(true), 700);
        });
        d.show();
    }

    private static void save(Activity a, WebView web, String url, String ua,
                             String mimetype, String name) {
        if (url.startsWith("blob:")) {
            // Blobs are saved only from app pages.
            if (WebPolicy.decide(web.getUrl()) != WebPolicy.Where.APP) {
                toast(a, "That download is not allowed.");
                return;
            }
            blob(a, web, url, name, mimetype);
            return;
        }
        // Every link that is not a blob must be https.
        if (!url.startsWith("https://")) {
            toast(a, "Only secure (https) downloads are allowed.");
            return;
        }
        try {
            DownloadManager.Request r = new DownloadManager.Request(Uri.parse(url));
            // The page's cookies and user agent go with the request, so the server sees the same
            // session as the WebView.
            String cookies = CookieManager.getInstance().getCookie(url);
            if (cookies != null) r.addRequestHeader("Cookie", cookies);
            if (ua != null) r.addRequestHeader("User-Agent", ua);
            if (mimetype != null && !mimetype.isEmpty()) r.setMimeType(mimetype);
            r.setTitle(name);
            r.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            DownloadManager dm = a.getSystemService(DownloadManager.class);
            // Throwing here lands in the catch below and shows the same toast.
            if (dm == null) throw new IllegalStateException("no download manager");
            dm.enqueue(r);
            toast(a, "Downloading " + name);
        } catch (RuntimeException e) {
            toast(a, "Could not start the download.");
        }
    }

    // ── blob: — read out of the page, then filed ──────────────────────────

    private static void blob(Activity a, WebView web, String url, String name, String mime) {
        // A fresh key per file, so two saves never share a mailbox.
        final String key = "d" + Long.toHexString(System.nanoTime());
        // JSON-quoting is the injection defence: the url goes back INTO the
        // page as a string literal and nothing else.
        String js = "(function(u,k){window.__augDl=window.__augDl||{};"
            + "var s=window.__augDl[k]={state:'busy'};"
            + "fetch(u).then(function(r){return r.blob()}).then(function(b){"
            + "if(b.size>" + MAX_BLOB + "){s.state='too_big';return}"
            + "var f=new FileReader();"
            + "f.onload=function(){var d=String(f.result);"
            + "s.data=d.substring(d.indexOf(',')+1);s.mime=b.type;s.state='ready'};"
            + "f.onerror=function(){s.state='error'};"
            + "f.readAsDataURL(b)"
            + "}).catch(function(){s.state='error'})})("
            + Json.write(url) + "," + Json.write(key) + ")";
        // The result is ignored here. Progress is read back by Poll through the mailbox.
        web.evaluateJavascript(js, null);
        toast(a, "Saving " + name);
        new Poll(a, web, key, name, mime).next(0);
    }

    /// Pulls the blob's base64 out of the page chunk by chunk, polling while
    /// the page is still reading it, and gives up after 2000 tries.
    private static final class Poll {
        final Activity a; final WebView web; final String key, name, mime;
        final StringBuilder data = new StringBuilder();
        final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Every poll counts toward the limit, busy waits included. Waiting alone can therefore
         * last at most about 2000 × 100 ms = 200 s.
         */
        int tries;
        Poll(Activity a, WebView web, String key, String name, String mime) {
            this.a = a; this.web = web; this.key = key;
            this.name = name; this.mime = mime;
        }
        void next(int offset) {
            if (++tries > 2000) { done(null, "Saving took too long."); return; }
            // Each reply names the whole base64 length; the last reply
            // deletes the mailbox in the same expression.
            String js = "(function(){var s=(window.__augDl||{})[" + Json.write(key) + "];"
                + "if(!s)return 'gone';if(s.state!=='ready')return s.state;"
                + "var c=s.data.substring(" + offset + "," + (offset + CHUNK) + ");"
                + "if(" + offset + "+c.length>=s.data.length){delete window.__augDl["
                + Json.write(key) + "]}"
                + "return 'chunk:'+s.data.length+':'+c})()";
            web.evaluateJavascript(js, v -> {
                Object parsed;
                // evaluateJavascript returns a JSON-encoded value. Anything that is not a string
                // reads as "error".
                try { parsed = Json.parse(v); } catch (RuntimeException e) { parsed = null; }
                String r = parsed instanceof String ? (String) parsed : "error";
                // "busy" means the page is still reading the blob, so the same offset is retried
                // 100 ms later.
                if (r.equals("busy")) { main.postDelayed(() -> next(offset), 100); return; }
                // "too_big", "error", "gone" and anything unexpected all end the save.
                if (!r.startsWith("chunk:")) {
                    done(null, r.equals("too_big")
                        ? "That file is over 25 MB." : "Could not save the download.");
                    return;
                }
                // The reply has the form "chunk:<total>:<data>"; searching from index 6 skips
                // "chunk:". Example: "chunk:8:QUJDREVG" gives a total of 8 and appends 8
                // characters.
                int colon = r.indexOf(':', 6);
                long total = Long.parseLong(r.substring(6, colon));
                data.append(r, colon + 1, r.length());
                // The next offset is the length received so far. An empty blob, with total 0,
                // finishes on the first reply.
                if (data.length() < total) next(data.length()); else done(data.toString(), null);
            });
        }
        void done(String b64, String err) {
            if (err != null) { toast(a, err); return; }
            byte[] bytes;
            try { bytes = Base64.decode(b64, Base64.DEFAULT); }
            catch (IllegalArgumentException e) {
                toast(a, "Could not save the download."); return;
            }
            // The write runs off the main thread.
            new Thread(() -> {
                boolean ok = save(a, name,
                    mime == null || mime.isEmpty() ? "application/octet-stream" : mime, bytes);
                a.runOnUiThread(() -> toast(a,
                    ok ? "Saved to Downloads: " + name : "Could not save the download."));
            }, "blob-save").start();
        }
    }

    // ── filing the bytes in Downloads ─────────────────────────────────────

    static boolean save(Activity a, String name, String mime, byte[] data) {
        try {
            // From API 29 the file is filed through MediaStore under Downloads.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, name);
                v.put(MediaStore.Downloads.MIME_TYPE, mime);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                Uri u = a.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (u == null) return false;
                try (OutputStream out = a.getContentResolver().openOutputStream(u)) {
                    if (out == null) return false;
                    out.write(data);
                }
                return true;
            }
            // Before Android 10: write straight into the public Downloads folder.
            File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            // A file of the same name in this folder is overwritten.
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            try (OutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(data);
            }
            return true;
        } catch (Exception e) { return false; }
    }

    private static void toast(Activity a, String s) {
        Toast.makeText(a, s, Toast.LENGTH_SHORT).show();
    }
}
