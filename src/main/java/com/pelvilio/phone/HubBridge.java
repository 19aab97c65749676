/*
 * Routes the page's hub.* calls from handle to listener settings, consent, wake-word training,
 * phrase encoding and a voice-session handshake, answering each through a Reply, sometimes on a
 * later main-looper turn or from a worker thread. The session calls share mutable state:
 * hub.session.ready records the selected thread and session and sets a ready flag, and
 * resetController clears them and advances an epoch. Adopt retries check that epoch, so one
 * started before a reset fails instead of binding to the new page. Settings are persisted through
 * VoiceHub, and the listener is driven by sending HubService commands such as start, stop, pause,
 * resume and test.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.VoiceSession;
import com.pelvilio.phone.core.WakeWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs the page's hub.* bridge methods. Each call answers through
 * {@link Reply}, possibly later (training); {@link Events#send} pushes
 * device-originated events to the page.
 */
final class HubBridge {

  interface Reply {
    void ok(Object result);
    void fail(String code, String message);
  }

  /** Device-originated events for the page. */
  interface Events {
    void send(Map<String, Object> p);
  }

  private final Activity activity;
  private final SwitchFlow flow;
  private final Events events;
  /**
   * Main-looper handler. Adopt retries are posted here, and so are the training dialog's text
   * updates, because the training worker thread must not touch views.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Set only by hub.session.ready and cleared by resetController. flushIntent does nothing while
   * it is false.
   */
  private boolean controllerReady;
  private String selectedThread;
  private String selectedSession;
  /** Advanced on every controller reset; adopt retries from an older epoch fail. */
  private long controllerEpoch;

  HubBridge(Activity activity, SwitchFlow flow) {
    // Uses a no-op Events sink, so granted, ended and intent events are dropped for this bridge.
    this(activity, flow, p -> { });
  }

  HubBridge(Activity activity, SwitchFlow flow, Events events) {
    this.activity = activity;
    this.flow = flow;
    this.events = events;
  }

  /** Forgets the selected thread and session and invalidates pending adopts. */
  void resetController() {
    controllerReady = false;
    selectedThread = null;
    selectedSession = null;
    // adopt captures the epoch when it is first called. Bumping it here makes any retry still
    // queued fail with not_done on its next turn.
    controllerEpoch++;
  }

  /**
   * Delivers a parked intent only once the page has declared itself ready. voice.ready reports
   * whether something was flushed for the selected thread and session; only then is the intent
   * event sent, if one exists, and unbound intents are rejected.
   */
  void flushIntent() {
    if (!controllerReady) return;
    VoiceSession voice = VoiceHub.voice;
    if (!voice.ready(selectedThread, selectedSession).flushed) return;
    Map<String, Object> event = voice.intentEvent();
    if (event != null) events.send(event);
    voice.rejectUnboundIntent();
  }

  // Retries every 25 ms while the previous capture has not released, until
  // the deadline passes.
  private void adopt(Map<String, Object> p, Reply reply, long deadline,
                     long epoch) {
    // A reset happened since this adopt began, so the retry chain stops here rather than adopting
    // into a different page state.
    if (epoch != controllerEpoch) {
      reply.fail("not_done", "The Console page changed. Try again.");
      return;
    }
    // A missing or non-map target falls back to Json.map(), so threadId reads as null and dot
    // reads as false.
    Map<String, Object> target = p.get("target") instanceof Map
        ? (Map<String, Object>) p.get("target") : Json.map();
    // The last two arguments separate what the page asked for from what can be served: whether Dot
    // was requested, and whether it was requested and is also available for this activity.
    VoiceSession.Result result = VoiceHub.voice.adopt(
        Json.str(p, "from", null), Json.str(p, "intentId", null),
        Json.str(p, "requestId", null), Json.str(target, "threadId", null),
        Json.bool(target, "dot", false),
        Json.bool(target, "dot", false) && VoiceHub.dotAvailable(activity));
    if (result.ok()) {
      reply.ok(Json.map("session", result.session,
          "threadId", result.threadId,
          "dot", result.dot,
          "state", "reserved",
          "captureOnly", result.captureOnly));
      // The page gets the reply first, then a granted event for the same session.
      events.send(Json.map("session", result.session, "state", "granted"));
    } else if ("not_done".equals(result.error)
        && SystemClock.uptimeMillis() < deadline) {
      main.postDelayed(() -> adopt(p, reply, deadline, epoch), 25L);
    } else {
      // Maps the known error codes to user text. Any other code falls through to the generic
      // session-changed message.
      reply.fail(result.error, "not_done".equals(result.error)
          ? "The previous microphone capture has not released. Tap Retry."
          : "no_target".equals(result.error)
              ? "No thread is selected and Dot is not connected."
              : "dot_unbound".equals(result.error)
                  ? "Dot is not connected for this phone account."
                  : "The voice session changed. Try again.");
    }
  }

  static VoiceSession voiceSession() { return VoiceHub.voice; }

  /**
   * The parked count is boxed as a long, as other counts in replies are.
   */
  static Map<String, Object> pageSessionState() {
    VoiceSession voice = VoiceHub.voice;
    return Json.map("claimed", voice.pageClaimed(),
        "parked", (long) voice.parkedIntents());
  }

  private void session(String method, Map<String, Object> p, Reply reply) {
    VoiceSession voice = VoiceHub.voice;
    Map<String, Object> target = p.get("target") instanceof Map
        ? (Map<String, Object>) p.get("target") : Json.map();
    switch (method) {
      case "hub.session.adopt":
        // Starts the retry chain with a 1500 ms deadline and the current epoch.
        adopt(p, reply, SystemClock.uptimeMillis() + 1500L, controllerEpoch);
        return;
      case "hub.session.ready":
        selectedThread = Json.str(p, "threadId", null);
        selectedSession = Json.str(p, "session", null);
        controllerReady = true;
        // Read before flushIntent runs, so the reply says whether intents were parked when ready
        // arrived, not whether an event was actually sent.
        boolean flushed = voice.parkedIntents() > 0;
        flushIntent();
        reply.ok(Json.map("flushed", flushed));
        return;
      case "hub.session.end":
        // A missing session id becomes "" and a missing reason becomes "end". The same defaults
        // are echoed in the ended event.
        VoiceSession.Result result = voice.end(Json.str(p, "session", ""),
            Json.str(p, "why", "end"));
        if (result.ok()) {
          // The page's session has ended, so HubService is told to resume after the page.
          HubService.resumeAfterPage();
          reply.ok(Json.map("state", "idle"));
          events.send(Json.map("session", Json.str(p, "session", ""),
              "state", "ended", "why", Json.str(p, "why", "end")));
        } else reply.fail(result.error, "Unknown session.");
        return;
      case "hub.capture.ack":
        VoiceSession.Result ack = voice.ack(Json.str(p, "session", ""),
            Json.bool(p, "ok", false));
        if (ack.ok()) reply.ok(Json.map("state", "capturing"));
        else reply.fail(ack.error, "The microphone could not start. Tap Retry.");
        return;
    }
    // Reached by hub.session.state. It echoes the page's own state (default idle) and threadId
    // (default "").
    reply.ok(Json.map("state", Json.str(p, "state", "idle"),
        "threadId", Json.str(p, "threadId", "")));
  }

  private boolean mic() {
    return activity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Turning off needs no consent: it saves the table with enabled=false, stops the service and
   * returns state. Turning on first goes through the consent prompt.
   */
  private void enable(boolean on, Reply reply) {
    if (!on) {
      VoiceHub.saveTable(activity, Hub.normalize(withEnabled(VoiceHub.table(activity), false)));
      HubService.send(activity, "stop");
      reply.ok(VoiceHub.state(activity));
      return;
    }
    flow.ask("Listen for your assistants' names?",
        "The phone listens for the wake words you set (only while the screen is on, "
            + "unless you allow more) and opens a voice call with that thread when it "
            + "hears one. Everything is heard on this phone; nothing is sent until a "
            + "call starts. A notice with Stop shows the whole time.", "Turn on",
        () -> {
          // The microphone check runs only after the user consents. Without the permission it
          // requests it with code 44 and fails, so the page must call hub.enable again once it is
          // granted.
          if (!mic()) {
            activity.requestPermissions(
                new String[] { android.Manifest.permission.RECORD_AUDIO }, 44);
            reply.fail("not_done", "Allow the microphone, then turn it on again.");
            return;
          }
          VoiceHub.saveTable(activity, Hub.normalize(withEnabled(VoiceHub.table(activity), true)));
          HubService.send(activity, "start");
          reply.ok(VoiceHub.state(activity));
        },
        (t, m) -> reply.fail("not_done", m));
  }

  /**
   * Round-trips the settings through toMap so that only the enabled key changes; callers pass the
   * result back through Hub.normalize.
   */
  private static Map<String, Object> withEnabled(Hub.Settings settings, boolean enabled) {
    Map<String, Object> table = settings.toMap();
    table.put("enabled", enabled);
    return table;
  }

  /**
   * Records three takes and eight seconds of room sound, then tunes the
   * wake threshold against them. A running listener is paused meanwhile.
   */
  private void train(String id, String name, double boost, Reply reply) {
    // Fails at once when the microphone permission is missing, after requesting it with the same
    // code 44 that enable uses.
    if (!mic()) {
      activity.requestPermissions(
          new String[] { android.Manifest.permission.RECORD_AUDIO }, 44);
      reply.fail("not_done", "Allow the microphone, then train again.");
      return;
    }
    TextView hint = new TextView(activity);
    hint.setPadding(48, 32, 48, 16);
    hint.setTextSize(18f);
    hint.setText("Get ready to say \u201c" + name + "\u201d three times.");
    AlertDialog dialog = new AlertDialog.Builder(activity,
        android.R.style.Theme_DeviceDefault_Dialog_Alert)
        .setTitle("Train \u201c" + name + "\u201d").setView(hint)
        .setCancelable(false)
        .setNegativeButton("Cancel", null).create();
    // A one-element array so the lambdas can set the flag. It is set by any dismissal: the Cancel
    // button, the dismiss in the failure path, or closing the dialog after it shows Done.
    boolean[] cancelled = { false };
    dialog.setOnDismissListener(d -> cancelled[0] = true);
    dialog.show();

    // Report every outcome: the caller is awaiting a reply, and a failure
    // must never look like a cancellation or leave the listener paused.
    boolean paused = HubService.listening;
    // Pauses the listener only if it was running, and the finally block resumes it only in that
    // case.
    if (paused) HubService.send(activity, "pause", "train");
    new Thread(() -> {
      try {
        // Waits 900 ms when a pause was just sent, otherwise 300 ms.
        Thread.sleep(paused ? 900 : 300);
        List<float[]> clips = new ArrayList<>();

        // Each take shows a prompt, records 2.6 s, then pauses 500 ms. A cancel stops the loop
        // before the next take; t is a copy because the lambda needs an effectively final value.
        for (int take = 1; take <= 3 && !cancelled[0]; take++) {
          int t = take;
          main.post(() -> hint.setText("Say “" + name + "” now  (" + t + " of 3)"));
          clips.add(VoiceHub.record(2.6));
          main.post(() -> hint.setText("Got it."));
          Thread.sleep(500);
        }
        if (cancelled[0]) {
          reply.fail("not_done", "cancelled");
          return;
        }
        main.post(() -> hint.setText(
            "Now stay quiet for 8 seconds (a TV or music on is fine)."));
        float[] quiet = VoiceHub.record(8.0);
        main.post(() -> hint.setText("Checking..."));

        // Each threshold's hit count is scored once and cached.
        List<float[]> background = VoiceHub.pieces(quiet);
        Map<Double, Integer> hitSweep = new HashMap<>();
        Map<Double, Integer> quietSweep = new HashMap<>();
        // Passes the take count (3 unless cancelled) and two scorers: one counts hits on the
        // takes, the other counts triggers on the room-sound pieces for a given threshold.
        WakeWords.Tuned tuned = WakeWords.tuneThreshold(clips.size(),
            th -> hitSweep.computeIfAbsent(th, k -> run(id, name, boost, k, clips)),
            th -> quietSweep.computeIfAbsent(th, k -> run(id, name, boost, k, background)));
        if (cancelled[0]) {
          reply.fail("not_done", "cancelled");
          return;
        }
        int takesHit = tuned.hits;
        int falseHits = tuned.falseTriggers;
        // Picks the text: success shows the threshold; otherwise fewer than 3 hits blames the
        // takes. For example, 2 hits gives "Caught only 2 of 3". Only when all 3 hit is the room
        // sound blamed, with its false-trigger count.
        String verdict = tuned.ok
            ? "Caught " + takesHit + " of 3, no false triggers in the room sound. "
            + "Threshold " + tuned.threshold + "."
            : takesHit < 3
            ? "Caught only " + takesHit + " of 3. Try again closer to the phone, "
            + "or pick a longer word."
            : "Caught 3 of 3, but the room sound triggered it " + falseHits
                + " time(s). Not saved; try a longer word.";
        main.post(() -> {
          hint.setText(verdict);
          dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Done");
        });
        // Replies from the worker thread, with counts as longs and takes fixed at 3.
        reply.ok(Json.map("id", id, "threshold", tuned.threshold, "hits", (long) takesHit,
            "takes", 3L, "false_triggers", (long) falseHits, "ok", tuned.ok));
      } catch (Throwable ex) {
        // Dismissing also sets cancelled. The message falls back to the exception's class name
        // when it has no message.
        main.post(dialog::dismiss);
        reply.fail("not_done", "Training failed: "
            + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
      } finally {
        // Runs on every exit, including the cancelled returns, so a paused listener is always told
        // to resume.
        if (paused) HubService.send(activity, "resume");
      }
    }, "hub-train").start();
  }

  /** One scored sweep point; a model fault counts as zero hits, not a crash. */
  private int run(String id, String name, double boost, double threshold,
                  List<float[]> utterances) {
    try {
      return VoiceHub.hits(activity, id, name, boost, threshold, utterances);
    } catch (Exception ex) {
      return 0;
    }
  }

  /** Dispatches one hub.* bridge call. */
  void handle(String method, Map<String, Object> params, Reply reply) {
    // Any method not listed is rejected as unknown_method. The five session methods are delegated
    // to session.
    switch (method) {
      case "hub.state":
        reply.ok(VoiceHub.state(activity));
        return;
      case "hub.enable":
        enable(Json.bool(params, "on", false), reply);
        return;
      case "hub.screen_off":
        VoiceHub.setScreenOff(activity, Json.bool(params, "on", false));
        reply.ok(VoiceHub.state(activity));
        return;
      case "hub.train":
        // Boost defaults to 1.5 when missing or not positive.
        train(Json.str(params, "id", ""), Json.str(params, "phrase", ""),
            Json.num(params, "boost", 0L) > 0 ? Json.num(params, "boost", 0L) : 1.5,
            reply);
        return;
      case "hub.dot":
        if (!VoiceHub.dotAvailable(activity)) {
          reply.fail("unavailable", "Dot is unavailable for this phone account.");
          return;
        }
        // Enabling or disabling Dot wake is refused when Dot is unavailable. Otherwise the change
        // bumps the config revision and signals Store so it can notice it.
        VoiceHub.prefs(activity).edit()
            .putBoolean("dot_wake", Json.bool(params, "on", false)).apply();
        HubService.configRevision.incrementAndGet();
        Store.changed();
        reply.ok(VoiceHub.state(activity));
        return;
      case "hub.test":
        if (Json.bool(params, "on", false)) {
          if (!mic()) { reply.fail("not_done", "Allow the microphone first."); return; }
          HubService.send(activity, "test");
        } else {
          // Leaving test mode clears the flag, then restores the service to match the saved
          // enabled setting.
          HubService.testMode = false;
          if (!VoiceHub.table(activity).enabled) {
            HubService.send(activity, "stop");
          } else {
            HubService.send(activity, "start");
          }
        }
        reply.ok(VoiceHub.state(activity));
        return;
      case "hub.sync": {
        Hub.Settings old = VoiceHub.table(activity);
        // Enabled stays on only when it was already on; the check below forces off-to-on back to
        // off.
        Hub.Settings settings = Hub.normalize(params.get("settings"));
        // A sync never turns the listener on; only hub.enable does, after
        // the consent prompt.
        if (settings.enabled && !old.enabled) {
          settings = Hub.normalize(withEnabled(settings, false));
        }
        VoiceHub.saveTable(activity, settings);
        if (params.get("roster") != null) {
          AssistantsStore.save(activity, params.get("roster"));
        }
        // The config revision is bumped only when the normalized settings actually differ from the
        // saved ones.
        if (!old.toMap().equals(settings.toMap())) {
          HubService.configRevision.incrementAndGet();
        }
        // A running listener stays enabled and is sent start so it picks up the new settings.
        // Switching from on to off stops it.
        if (old.enabled && settings.enabled && HubService.listening) {
          HubService.send(activity, "start");
        }
        if (!settings.enabled && old.enabled) {
          HubService.send(activity, "stop");
        }
        reply.ok(VoiceHub.state(activity));
        return;
      }
      case "hub.encode": {
        // Phrase to BPE pieces, after converting it to its spoken form.
        try {
          // ok is false when the spoken form encodes to no pieces. Any exception from either step
          // becomes a not_done failure.
          String spoken = WakeWords.spokenForm(Json.str(params, "phrase", ""));
          List<String> pieces = VoiceHub.bpe(activity).encode(spoken);
          reply.ok(Json.map("spoken", spoken, "pieces", String.join(" ", pieces),
              "ok", !pieces.isEmpty()));
        } catch (Exception ex) {
          reply.fail("not_done", "The word could not be read.");
        }
        return;
      }
      case "hub.session.adopt":
      case "hub.session.ready":
      case "hub.session.state":
      case "hub.session.end":
      case "hub.capture.ack":
        session(method, params, reply);
        return;
      default:
        reply.fail("unknown_method", "unknown method");
    }
  }
}
