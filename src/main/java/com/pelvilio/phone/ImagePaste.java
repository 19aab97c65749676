/*
 * Brings a picture into the Console composer from either the clipboard or a keyboard's
 * rich-content commit; both paths choose a MIME type with PasteImage.pick and end in attach.
 * attach reads the bytes on a worker thread, capped at PasteImage.MAX_BYTES. On the UI thread it
 * then base64-encodes them and sends them as script chunks tagged with a random token. An attach
 * script's result decides between a success toast and a drop script that discards the staged
 * chunks.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;
import android.widget.Toast;

import com.pelvilio.phone.core.PasteImage;
import com.pelvilio.phone.core.SignIn;
import com.pelvilio.phone.core.WebPolicy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

/**
 * Attaches a picture from the clipboard or from a keyboard's rich content
 * to the Console composer. The bytes are base64-encoded and handed to the
 * page in script pieces.
 */
final class ImagePaste {
  private ImagePaste() {}

  /** Whether the system clipboard holds a picture type the Console can attach. */
  static boolean clipboardHasImage(Context activity) {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    if (clipboard == null || !clipboard.hasPrimaryClip()) return false;
    ClipDescription description = clipboard.getPrimaryClipDescription();
    if (description == null) return false;
    for (String mime : PasteImage.MIME_TYPES) {
      if (description.hasMimeType(mime)) return true;
    }
    // Falls back to any image type when none of the specific supported types is advertised.
    return description.hasMimeType("image/*");
  }

  /** Attaches the first clipboard item's Uri to the page. */
  static void pasteClipboard(Activity activity, WebView view) {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
    // Only the first item's Uri is considered. A text-only clip, or one whose first item has no
    // Uri, counts as having no picture.
    if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getUri() == null) {
      Toast.makeText(activity, "There is no picture on the clipboard.", Toast.LENGTH_SHORT).show();
      return;
    }
    Uri uri = clip.getItemAt(0).getUri();
    List<String> mimes = new ArrayList<>();
    // The resolver's type goes first in the list, ahead of the types in the clip description,
    // before pick chooses among them.
    String typed = activity.getContentResolver().getType(uri);
    if (typed != null) mimes.add(typed);
    ClipDescription description = clip.getDescription();
    for (int i = 0; i < description.getMimeTypeCount(); i++) mimes.add(description.getMimeType(i));
    String mime = PasteImage.pick(mimes);
    if (mime == null) {
      Toast.makeText(activity, "That picture type cannot be attached.", Toast.LENGTH_SHORT).show();
      return;
    }
    attach(activity, view, uri, mime, null);
  }

  /**
   * Reads the image off the main thread, base64-encodes it, and hands it
   * to the page by script. {@code afterRead} runs once reading has ended,
   * successfully or not, the moment a keyboard's URI grant may be released.
   */
  static void attach(Activity activity, WebView view, Uri uri, String mime, Runnable afterRead) {
    new Thread(() -> {
      byte[] bytes = null;
      String error = null;
      try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
        if (in == null) throw new IllegalStateException();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        int total = 0;
        // The running total is checked before the buffer is written. The read that crosses the
        // limit is discarded, so bytes stays null and only the size error is reported.
        while ((read = in.read(buffer)) > 0) {
          total += read;
          if (total > PasteImage.MAX_BYTES) {
            error = "That picture is over 15 MB.";
            break;
          }
          out.write(buffer, 0, read);
        }
        if (error == null) bytes = out.toByteArray();
      } catch (Exception ignored) {
        error = "The picture could not be read.";
      } finally {
        // Runs in finally so a keyboard's grant is released even after a read failure. Its own
        // runtime exceptions are swallowed so the result is still posted.
        if (afterRead != null) {
          try { afterRead.run(); } catch (RuntimeException ignored) { }
        }
      }
      String postError = error;
      byte[] postBytes = bytes;
      activity.runOnUiThread(() -> {
        // A stream that opened but yielded no bytes gets the empty-picture message.
        if (postError != null || postBytes == null || postBytes.length == 0) {
          Toast.makeText(activity, postError == null ? "The picture was empty." : postError,
              Toast.LENGTH_SHORT).show();
          return;
        }
        // Rechecked on the UI thread, because the page may have navigated while the bytes were
        // being read.
        if (!WebPolicy.bridgeAllowed(view.getUrl())) {
          Toast.makeText(activity, "Open a chat in the Console first.", Toast.LENGTH_SHORT).show();
          return;
        }
        // Random id tying the script pieces of this picture together,
        // kept to letters and digits.
        String token = SignIn.random(12).replaceAll("[^A-Za-z0-9]", "x");
        String base64 = Base64.getEncoder().encodeToString(postBytes);
        for (String piece : PasteImage.chunks(base64)) {
          view.evaluateJavascript(PasteImage.pieceScript(token, piece), null);
        }
        String script = PasteImage.attachScript(token, mime,
            PasteImage.fileName(mime, System.currentTimeMillis(), TimeZone.getDefault()));
        // The script result arrives JSON-encoded, so quotes are stripped before comparing. Any
        // status other than ok drops the staged chunks for this token.
        view.evaluateJavascript(script, result -> {
          String status = result == null ? "" : result.replace("\"", "");
          if ("ok".equals(status)) {
            Toast.makeText(activity, "Picture attached. Tap send when you are ready.",
                Toast.LENGTH_SHORT).show();
          } else {
            view.evaluateJavascript(PasteImage.dropScript(token), null);
            Toast.makeText(activity, "no_composer".equals(status)
                ? "Open a chat first, then paste the picture." : "The picture could not be attached.",
                Toast.LENGTH_SHORT).show();
          }
        });
      });
    }, "image-paste").start();
  }

  private static List<String> list(String... items) {
    return Arrays.asList(items);
  }

  /**
   * The Console's WebView. While the page may use the bridge, keyboards
   * may commit pictures straight into the composer.
   */
  static final class ConsoleWebView extends WebView {
    private final Activity activity;

    ConsoleWebView(Activity activity) {
      super(activity);
      this.activity = activity;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
      InputConnection base = super.onCreateInputConnection(outAttrs);
      // The picture types are offered only when the bridge is allowed for the current URL at the
      // time the connection is created.
      if (base == null || !WebPolicy.bridgeAllowed(getUrl())) return base;
      outAttrs.contentMimeTypes = PasteImage.MIME_TYPES;
      return new InputConnectionWrapper(base, false) {
        @Override
        public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
          List<String> mimes = new ArrayList<>();
          ClipDescription description = info.getDescription();
          for (int i = 0; i < description.getMimeTypeCount(); i++) mimes.add(description.getMimeType(i));
          String mime = PasteImage.pick(mimes);
          // Content with no supported type goes to the default commit handling.
          if (mime == null) return super.commitContent(info, flags, opts);
          // When the keyboard grants read access, the permission is requested before reading; if
          // the request throws, the commit is refused. The matching release runs as attach's
          // afterRead.
          boolean granted = (flags & InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0;
          if (granted) {
            try {
              info.requestPermission();
            } catch (Exception ignored) {
              return false;
            }
          }
          ImagePaste.attach(activity, ConsoleWebView.this, info.getContentUri(), mime,
              () -> { if (granted) info.releasePermission(); });
          // Returns true as soon as the read is started; read and attach failures are reported by
          // toasts, not by this return value.
          return true;
        }
      };
    }
  }
}
