/*
 * Runs as a foreground service that downloads local model files, a voice pack and a speech-to-text
 * model, and launches a bundled llama server process that answers chat prompts over loopback HTTP.
 * Callers use send, which starts the service with an action; onStartCommand routes it to a
 * download, cancel, start or stop step. Progress, errors and server state live in static volatile
 * fields shared by the UI, worker threads and the main-thread handler. Updates call changed, which
 * runs the registered listeners. Only one download runs at a time, keyed by downloadingId, and
 * maybeStop ends the service once neither a download nor a server process remains.
 */
package com.pelvilio.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelvilio.phone.core.AmbientAsrPlan;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.LlamaServer;
import com.pelvilio.phone.core.ModelCatalog;
import com.pelvilio.phone.core.ModelDownload;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Owns downloads and model processes outside every Activity lifetime. */
public final class ModelService extends Service {
  static final String ACT_DOWNLOAD = "download";
  static final String ACT_CANCEL = "cancel";
  static final String ACT_START = "start";
  static final String ACT_STOP = "stop";
  static final String ACT_VOICE = "voice";
  static final String ACT_AMBIENT_ASR = "ambient_asr";
  static final long MAX_MODEL_BYTES = 4_500_000_000L;
  private static final int NOTIF_ID = 7301;
  /**
   * Id of the download in progress, or null; a non-null value blocks every new download and keeps
   * the service alive in maybeStop.
   */
  static volatile String downloadingId;
  /**
   * Bytes received and expected for the current download, read by pct and the UI; a total of zero
   * or less shows as starting.
   */
  static volatile long done;
  static volatile long total;
  static volatile String downloadError;
  static volatile String runningId;
  // "" when idle, "starting" while the server loads, "ready" once it answers.
  static volatile String runPhase = "";
  static volatile String runError;
  /**
   * The running server process; null means no model runs. The start thread sets it before the
   * server answers, so readiness is judged by runPhase.
   */
  private static volatile Process proc;
  // A model left unused this long is stopped so it does not sit in RAM.
  private static final long IDLE_STOP_MS = 15 * 60 * 1000L;
  /**
   * Loopback port and bearer key of the running server; stopServer resets both and chat reads them
   * together.
   */
  static volatile int port;
  private static volatile String key;
  /**
   * Time of the latest chat request or reply, or of the start; the idle check measures from it.
   */
  private static volatile long lastUse;
  /**
   * Cancel flag shared with every download; cleared when a download begins and set by ACT_CANCEL
   * or onDestroy.
   */
  private static final AtomicBoolean cancel = new AtomicBoolean();
  private static final ArrayDeque<String> serverLog = new ArrayDeque<>();
  private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
  static void listen(Runnable l) { LISTENERS.add(l); }
  static void unlisten(Runnable l) { LISTENERS.remove(l); }
  /**
   * Listeners run on whichever thread calls changed, including the download and start threads, so
   * UI work inside them has to hop to the main thread itself.
   */
  private static void changed() { for (Runnable l : LISTENERS) l.run(); }
  private final Handler main = new Handler(Looper.getMainLooper());

  static File modelsDir(Context c) { return new File(c.getFilesDir(), "models"); }
  static File fileFor(Context c, ModelCatalog.Entry e) {
    return new File(modelsDir(c), e.localName());
  }
  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("models", MODE_PRIVATE);
  }
  /**
   * Defaults to true, so downloads wait for an unmetered network until the user turns the setting
   * off.
   */
  static boolean wifiOnly(Context c) { return prefs(c).getBoolean("wifi_only", true); }
  /** Built-in models plus the ones the user added, stored as JSON in preferences. */
  static List<ModelCatalog.Entry> catalog(Context c) {
    // Built-in entries come first, so a stored entry whose id matches a built-in or an earlier
    // stored one is dropped.
    List<ModelCatalog.Entry> all = new ArrayList<>(ModelCatalog.BUILT_IN);
    try {
      Object value = Json.parse(prefs(c).getString("added", "[]"));
      if (value instanceof List<?>) {
        List<?> stored = (List<?>) value;
        for (Object item : stored) {
          if (!(item instanceof Map)) continue;
          ModelCatalog.Entry entry = ModelCatalog.fromMap((Map<?, ?>) item);
          if (entry != null && find(all, entry.id) == null) all.add(entry);
        }
      }
    } catch (RuntimeException ignored) {
      // A malformed stored list keeps whatever was read before it.
    }
    return all;
  }
  static void add(Context c, ModelCatalog.Entry e) {
    // Rebuilds the stored list from the current catalog minus built-ins, then appends the new
    // entry only if its id is not yet known, so adding an existing id only rewrites the same list.
    List<Object> stored = new ArrayList<>();
    for (ModelCatalog.Entry x : catalog(c))
      if (!ModelCatalog.BUILT_IN.contains(x)) stored.add(x.toMap());
    if (find(catalog(c), e.id) == null) stored.add(e.toMap());
    prefs(c).edit().putString("added", Json.write(stored)).apply();
    changed();
  }
  static ModelCatalog.Entry find(List<ModelCatalog.Entry> all, String id) {
    for (ModelCatalog.Entry e : all) if (e.id.equals(id)) return e;
    return null;
  }

  /** Starts the service with an action and an optional model id. */
  static void send(Context c, String action, String id) {
    Intent i = new Intent(c, ModelService.class).setAction(action);
    if (id != null) i.putExtra("id", id);
    // startForegroundService requires startForeground soon after, which onStartCommand does before
    // any other work.
    c.startForegroundService(i);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    String id = intent == null ? null : intent.getStringExtra("id");
    // Shows the model notification for a start, or while a server runs unless the command is a
    // download; otherwise it shows the download notification, whose button cancels.
    foreground(ACT_START.equals(action) || (proc != null && !ACT_DOWNLOAD.equals(action)));
    ModelCatalog.Entry entry = id == null ? null : find(catalog(this), id);
    // ACT_VOICE is outside the else chain, so it then reaches the final maybeStop; a started voice
    // download has already set downloadingId, which keeps the service running.
    if (ACT_VOICE.equals(action)) downloadVoice();
    if (ACT_AMBIENT_ASR.equals(action)) downloadAmbientAsr();
    else if (ACT_DOWNLOAD.equals(action) && entry != null) download(entry);
    else if (ACT_CANCEL.equals(action)) cancel.set(true);
    else if (ACT_START.equals(action) && entry != null) start(entry);
    else if (ACT_STOP.equals(action)) { stopServer(); maybeStop(); }
    else maybeStop();
    // Not sticky: the system does not recreate the service with a null intent after killing it.
    return START_NOT_STICKY;
  }

  private void foreground(boolean starting) {
    NotificationManager nm = getSystemService(NotificationManager.class);
    nm.createNotificationChannel(new NotificationChannel("models",
        "Local models", NotificationManager.IMPORTANCE_LOW));
    PendingIntent open = PendingIntent.getActivity(this, 0,
        new Intent(this, ModelsActivity.class),
        PendingIntent.FLAG_IMMUTABLE);
    // Request codes 0 and 1 keep the two PendingIntents distinct; the button sends ACT_STOP for a
    // model and ACT_CANCEL for a download.
    PendingIntent stop = PendingIntent.getService(this, 1,
        new Intent(this, ModelService.class).setAction(starting ? ACT_STOP : ACT_CANCEL),
        PendingIntent.FLAG_IMMUTABLE);
    String text = downloadingId != null
        ? "Downloading a model: " + pct()
        : proc != null ? "A local model is running on this phone."
        : "Local models";
    Notification n = new Notification.Builder(this, "models")
        .setSmallIcon(R.drawable.ic_notify).setContentTitle("Model Helper")
        .setContentText(text).setContentIntent(open).setOngoing(true)
        .addAction(new Notification.Action.Builder(null,
            starting ? "Stop model" : "Stop download", stop).build())
        .build();
    // From API 34 a foreground type is passed: special use while a model runs, data sync for
    // downloads.
    if (Build.VERSION.SDK_INT >= 34)
      startForeground(NOTIF_ID, n,
          starting ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
              : ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(NOTIF_ID, n);
  }

  static String pct() {
    // Example: done 1,125,000,000 of total 4,500,000,000 gives 112,500,000,000 / 4,500,000,000 =
    // 25%; the product fits easily in a long.
    return total <= 0 ? "starting" : done * 100 / total + "%";
  }

  private boolean onMeteredNetwork() {
    ConnectivityManager cm = getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
    // A missing connectivity service, no active network or no capabilities all count as metered,
    // so Wi-Fi-only downloads wait.
    return caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
  }

  private void download(ModelCatalog.Entry entry) {
    // Ignores the request while any download, including the voice or speech model, is in progress.
    if (downloadingId != null) return;
    if (wifiOnly(this) && onMeteredNetwork()) {
      downloadError = "Waiting for Wi-Fi. Turn off \"Wi-Fi only\" to use mobile data.";
      changed();
      maybeStop();
      return;
    }
    // The part already on disk counts against what is still needed; 500 MB
    // stays free for the phone's own needs.
    long free = getFilesDir().getUsableSpace();
    File target = fileFor(this, entry);
    long partBytes = new File(target.getPath() + ".part").length();
    final long spare = 500_000_000L;
    // Example: a 4,000,000,000-byte model with 1,000,000,000 bytes already in the .part file needs
    // at least 3,500,000,000 bytes free.
    if (free < entry.bytes - partBytes + spare) {
      downloadError = "Not enough free space: the model needs " + entry.bytes / 1_000_000L
          + " MB plus 500 MB to spare.";
      changed();
      maybeStop();
      return;
    }
    downloadingId = entry.id;
    downloadError = null;
    // Progress starts from the bytes already in the partial file rather than zero.
    done = partBytes;
    total = entry.bytes;
    cancel.set(false);
    changed();
    new Thread(() -> {
      try {
        // last starts at -1 so the first callback always reports; after that, listeners and the
        // notification update only when the whole percent changes, about a hundred times per
        // download.
        long[] last = {-1};
        ModelDownload.fetch(entry.url(), target, entry.bytes, entry.sha256, cancel,
            (d, t) -> {
              done = d;
              total = t;
              long pct = t > 0 ? d * 100 / t : 0;
              if (pct == last[0]) return;
              last[0] = pct;
              changed();
              // Notification rebuilds are posted to the main handler because this callback runs on
              // the download thread.
              main.post(() -> foreground(proc != null));
            });
      } catch (ModelDownload.Failed e) {
        downloadError = e.getMessage();
      } finally {
        // Cleared after success, failure or cancel alike, so a later download can start and the
        // posted maybeStop can end the service.
        downloadingId = null;
        changed();
        main.post(this::maybeStop);
      }
    }, "model-download").start();
  }

  private void downloadVoice() {
    if (downloadingId != null) return;
    Diag.i("voice-download start",
        "wifiOnly=" + wifiOnly(this) + " metered=" + onMeteredNetwork()
            + " free=" + getFilesDir().getUsableSpace() / 1_000_000L + "MB");
    // The same Wi-Fi rule as model downloads, but the failure is also kept in preferences through
    // voiceFailed.
    if (wifiOnly(this) && onMeteredNetwork()) { voiceFailed("Waiting for Wi-Fi. Turn off \"Wi-Fi only\" to use mobile data."); return; }
    long total;
    try { total = LocalVoice.manifest(this).total; }
    catch (Exception e) { voiceFailed("The voice list could not be read."); return; }
    if (getFilesDir().getUsableSpace() < total + 500_000_000L) {
      voiceFailed("Not enough free space: the voice needs " + total / 1_000_000L + " MB plus 500 MB to spare.");
      return;
    }
    // Clears the stored voice error so an old failure is not shown during a new attempt.
    prefs(this).edit().remove("voice_error").apply();
    // A fixed id marks the voice pack in downloadingId; it is not a catalog entry.
    downloadingId = "kokoro-voice";
    downloadError = null;
    done = 0;
    // The local total shadows the static field, so the class name is needed to set it.
    ModelService.total = total;
    cancel.set(false);
    changed();
    new Thread(() -> {
      try {
        long[] last = {-1};
        LocalVoice.download(this, cancel, (d, t) -> {
          done = d;
          ModelService.total = t;
          long pct = t <= 0 ? 0 : d * 100 / t;
          if (pct == last[0]) return;
          last[0] = pct;
          // Log only every tenth percent.
          if (pct % 10 == 0) Diag.i("voice-download progress", pct + "%");
          changed();
          main.post(() -> foreground(proc != null));
        });
        Diag.i("voice-download done", LocalVoice.ready(this) ? "ready" : "NOT ready");
      } catch (ModelDownload.Failed e) {
        voiceFailed(e.getMessage());
      } catch (Throwable th) {
        // Any other failure is reported too, so the download never fails silently.
        voiceFailed("The voice download failed: " + th.getClass().getSimpleName()
            + (th.getMessage() == null ? "" : ": " + th.getMessage()));
      } finally {
        downloadingId = null;
        changed();
        main.post(this::maybeStop);
      }
    }, "voice-download").start();
  }

  private void downloadAmbientAsr() {
    if (downloadingId != null) return;
    if (wifiOnly(this) && onMeteredNetwork()) {
      ambientFailed("Waiting for Wi-Fi. Turn off \"Wi-Fi only\" to use mobile data.");
      return;
    }
    long total;
    try { total = AmbientAsrPlan.spaceNeeded(AmbientAsr.manifest(this)); }
    catch (Exception e) { ambientFailed("The speech model list could not be read."); return; }
    // The speech model keeps 200 MB spare rather than the 500 MB used for models and the voice.
    if (getFilesDir().getUsableSpace() < total + 200_000_000L) {
      ambientFailed("Not enough free space: speech-to-text needs " + total / 1_000_000L
          + " MB plus 200 MB to spare.");
      return;
    }
    prefs(this).edit().remove("ambient_asr_error").apply();
    downloadingId = "ambient-asr-zipformer-en-20m";
    downloadError = null;
    done = 0;
    ModelService.total = total;
    cancel.set(false);
    changed();
    new Thread(() -> {
      try {
        // Unlike the other downloads, every progress callback notifies listeners and posts a
        // notification rebuild, with no percent throttling.
        AmbientAsr.download(this, cancel, (d, t) -> {
          done = d;
          ModelService.total = t;
          changed();
          main.post(() -> foreground(proc != null));
        });
        Diag.i("ambient-asr download done", AmbientAsr.ready(this) ? "ready" : "NOT ready");
      } catch (Throwable th) {
        ambientFailed("The speech model download failed: " + th.getClass().getSimpleName()
            + (th.getMessage() == null ? "" : ": " + th.getMessage()));
      } finally {
        downloadingId = null;
        changed();
        main.post(this::maybeStop);
      }
    }, "ambient-asr-download").start();
  }

  /** Records a speech model download failure, also in preferences. */
  private void ambientFailed(String message) {
    downloadError = message;
    Diag.w("ambient-asr download failed", message);
    prefs(this).edit().putString("ambient_asr_error", message).apply();
    changed();
    // From the worker's catch, downloadingId is still set, so this maybeStop keeps the service;
    // the one posted in the finally ends it.
    maybeStop();
  }

  /** The failure survives the service stopping itself because it is kept in preferences. */
  static String ambientAsrError(Context c) {
    // Cleared only when a new speech model download passes its checks.
    return prefs(c).getString("ambient_asr_error", null);
  }

  /** Records a voice download failure, also in preferences so it survives the
      service stopping itself. */
  private void voiceFailed(String message) {
    downloadError = message;
    Diag.w("voice-download failed", message);
    prefs(this).edit().putString("voice_error", message).apply();
    changed();
    maybeStop();
  }

  static String voiceError(Context c) {
    return prefs(c).getString("voice_error", null);
  }

  private void start(ModelCatalog.Entry entry) {
    // A new start replaces any running server first.
    if (proc != null) stopServer();
    File model = fileFor(this, entry);
    // The server binary is looked up in nativeLibraryDir; canExecute below turns away phones where
    // it is absent or not runnable.
    File binary = new File(getApplicationInfo().nativeLibraryDir, "libllama-server.so");
    runError = null;
    // A model file that LlamaServer.modelAllowed rejects against the models directory is reported
    // as not downloaded, before any thread starts.
    if (!LlamaServer.modelAllowed(modelsDir(this), model)) {
      runError = "Download the model first.";
      changed();
      maybeStop();
      return;
    }
    if (!binary.canExecute()) {
      runError = "This phone's processor is not supported for local models.";
      changed();
      maybeStop();
      return;
    }
    runningId = entry.id;
    runPhase = "starting";
    changed();
    // Binding an ephemeral loopback socket picks a free port for the server.
    new Thread(() -> {
      try {
        int p;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
          p = free.getLocalPort();
        }
        // A fresh random key per start becomes the bearer token that chat sends.
        String k = LlamaServer.newKey(new SecureRandom());
        List<String> cmd = LlamaServer.args(binary.getAbsolutePath(), model, p, k,
            LlamaServer.threads(Runtime.getRuntime().availableProcessors()),
            LlamaServer.context(entry.bytes));
        // A process whose pipe is never drained stops running once its output
        // buffer fills, so its output is read continuously.
        Process child = new ProcessBuilder(cmd).redirectErrorStream(true).directory(getFilesDir()).start();
        // Published before the health check so stopServer can kill a server that is still loading.
        proc = child;
        port = p;
        key = k;
        lastUse = System.currentTimeMillis();
        drain(child);
        main.post(() -> foreground(true));
        // Polls health every 500 ms for up to 120 s, about 240 tries, and leaves early if the
        // child exits.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline && child.isAlive()) {
          if (healthy(p)) {
            runPhase = "ready";
            changed();
            // The idle check starts only once the server is ready.
            scheduleIdle();
            return;
          }
          Thread.sleep(500);
        }
        // A live child at the deadline means a slow load; a dead one is reported as stopping
        // during startup.
        runError = child.isAlive() ? "The model took too long to start."
            : "The model stopped while starting (not enough memory?).";
        stopServer();
      } catch (Exception e) {
        runError = "Could not start the model: " + e.getMessage();
        stopServer();
      } finally {
        // The finally also runs on success; maybeStop then finds proc set and keeps the service.
        changed();
        main.post(this::maybeStop);
      }
    }, "model-start").start();
  }

  /** Keeps the child's terminal output moving and retains its newest lines. */
  private static void drain(Process child) {
    new Thread(() -> {
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          child.getInputStream(), StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) {
          synchronized (serverLog) {
            // Lines are clipped to 300 characters and only the newest 60 are kept.
            serverLog.addLast(line.length() > 300 ? line.substring(0, 300) : line);
            while (serverLog.size() > 60) serverLog.removeFirst();
          }
        }
      } catch (Exception ignored) {
      }
    }, "model-log").start();
  }

  /** The newest server output lines, one per line. */
  static String lastLog() {
    // Joined under the same lock the reader thread uses, so no half-updated list is read.
    synchronized (serverLog) { return String.join("\n", serverLog); }
  }

  private static boolean healthy(int p) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(
          LlamaServer.base(p) + "/health").openConnection();
      c.setConnectTimeout(1000);
      c.setReadTimeout(2000);
      int code = c.getResponseCode();
      c.disconnect();
      // Any status other than 200, or any exception such as a refused connection, counts as not
      // ready.
      return code == 200;
    } catch (Exception e) {
      return false;
    }
  }

  private void scheduleIdle() {
    // Rechecks each minute, so a model idle 15 minutes stops within about 16; the chain ends once
    // proc is null.
    main.postDelayed(() -> {
      if (proc == null) return;
      if (System.currentTimeMillis() - lastUse >= IDLE_STOP_MS) {
        stopServer();
        maybeStop();
      } else scheduleIdle();
    }, 60_000);
  }

  /**
   * Fields are cleared before the process is killed so chat rejects new requests at once; destroy
   * gets 3 s before a forced kill, and synchronized keeps two callers from interleaving.
   */
  synchronized static void stopServer() {
    Process old = proc;
    proc = null;
    port = 0;
    key = null;
    runningId = null;
    runPhase = "";
    if (old != null) {
      old.destroy();
      try {
        if (!old.waitFor(3, TimeUnit.SECONDS)) old.destroyForcibly();
      } catch (InterruptedException e) {
        // This is already process cleanup.
      }
    }
    changed();
  }

  private void maybeStop() {
    // Stops only when no download and no server process remain, so calling it after every step is
    // harmless.
    if (downloadingId == null && proc == null) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onDestroy() {
    // Sets the cancel flag for any running download, kills the server and drops pending handler
    // work, including the idle check.
    cancel.set(true);
    stopServer();
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /** Sends one prompt to the running model and returns its trimmed reply. */
  static String chat(String text) throws Exception {
    // Port and key are copied once so a concurrent stopServer cannot change them mid-request.
    int p = port;
    String k = key;
    if (proc == null || p == 0 || k == null || !"ready".equals(runPhase))
      throw new IllegalStateException("Start a model first.");
    // lastUse is set before and after the request so a long reply does not count as idle time.
    lastUse = System.currentTimeMillis();
    HttpURLConnection c = (HttpURLConnection) new URL(
        LlamaServer.base(p) + "/v1/chat/completions").openConnection();
    c.setConnectTimeout(3000);
    // Allows up to 180 s for the model to produce its reply.
    c.setReadTimeout(180_000);
    c.setRequestMethod("POST");
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("Authorization", "Bearer " + k);
    byte[] body = LlamaServer.chatBody(null, text, 256).getBytes(StandardCharsets.UTF_8);
    try (OutputStream o = c.getOutputStream()) { o.write(body); }
    int code = c.getResponseCode();
    // For codes of 400 and above the error stream is read instead, and it may be null; the body is
    // read before the status is checked.
    InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
    StringBuilder raw = new StringBuilder();
    if (in != null)
      try (BufferedReader r = new BufferedReader(new InputStreamReader(
          in, StandardCharsets.UTF_8))) {
        String line;
        while ((line = r.readLine()) != null) raw.append(line).append('\n');
      }
    c.disconnect();
    lastUse = System.currentTimeMillis();
    if (code != 200)
      throw new IllegalStateException("The model answered with an error (" + code + ").");
    String answer = LlamaServer.replyText(raw.toString());
    // A reply with no text gives an empty string rather than null.
    return answer == null ? "" : answer.trim();
  }
}
