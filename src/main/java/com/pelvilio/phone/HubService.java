package com.pelvilio.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import com.pelvilio.phone.core.AssistantMic;
import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.ListenGuard;
import com.pelvilio.phone.core.WakeWords;
import com.k2fsa.sherpa.onnx.KeywordSpotter;
import com.k2fsa.sherpa.onnx.KeywordSpotterResult;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.Vad;

/**
 * The always-there listener. A foreground service that captures the
 * mic, runs the matcher, and launches the session. Runs only while
 * the owner turned it on.
 */
public final class HubService extends Service {
    static final String ACT_START = "start", ACT_STOP = "stop", ACT_TEST = "test";
    static final String ACT_PAUSE = "pause", ACT_RESUME = "resume";

    /** Bumped to make the listener rebuild with the current configuration. */
    static final java.util.concurrent.atomic.AtomicLong configRevision =
            new java.util.concurrent.atomic.AtomicLong();

    /** Arbitrates the microphone with the assistant session. */
    static final AssistantMic nativeMic = new AssistantMic();
    /** True while the capture path is recording. */
    static volatile boolean listening;
    /** Status text shown to the owner. */
    static volatile String status = "";
    /** Wake-word hit counts by keyword. */
    static final java.util.concurrent.ConcurrentHashMap<String, Integer> HITS =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Callbacks run by changed() whenever status, listening or counts move.
     */
    static final java.util.concurrent.CopyOnWriteArrayList<Runnable> LISTENERS =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    /** True while the owner is testing without arming a session. */
    static volatile boolean testMode;
    /** True while the console is in front; the hub yields the mic then. */
    static volatile boolean consoleInFront;
    /** Frames read, frames fed to the matcher, and frames with speech. */
    static volatile long frames, fedFrames, speechFrames;
    /** Last wake hit as keyword@time. */
    static volatile String lastHit;
    /** Loudest sample seen recently. */
    static volatile int peak;

    /** Why listening last stopped, with the time. Diagnostics reads it. */
    static volatile String lastStop = "";

    /** The running instance, so teardown can interrupt the capture
     *  thread instead of leaving the mic held. */
    private static volatile HubService current;

    /** True when the hub is running as a service that is still alive. */
    static boolean isOn() {
        // A service counts as on only after a successful foreground start and before a stop
        // begins.
        HubService s = current;
        return s != null && s.fg && !s.stopping;
    }

    /**
     * Delivers an action to the service. Stop and pause (and resume is
     * the exception) use a plain start while nothing is listening, so
     * they never bring a foreground service up; everything else starts
     * in the foreground.
     */
    static void send(Context ctx, String action) { send(ctx, action, null); }
    static void send(Context ctx, String action, String reason) {
        Intent i = new Intent(ctx, HubService.class).setAction(action);
        if (reason != null) i.putExtra("reason", reason);
        // A stop or pause while the hub is not listening must not
        // promote to a foreground service.
        boolean stopPauseOrResume = ACT_STOP.equals(action) || ACT_PAUSE.equals(action)
                || ACT_RESUME.equals(action);
        // Resume always goes through startForegroundService. Stop and pause use a plain start only
        // while nothing is listening; while listening the service is already in the foreground.
        if (stopPauseOrResume && !listening && !ACT_RESUME.equals(action)) {
            ctx.startService(i);
        } else ctx.startForegroundService(i);
    }

    /**
     * Listeners run on the calling thread, often the capture thread. The copy-on-write list lets
     * them add or remove themselves while this runs.
     */
    private static void changed() {
        for (Runnable r : LISTENERS) r.run();
        HubService s = current;
        if (s != null) StatusNotification.refresh(s);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        current = this;
        // A null intent is a sticky restart by Android, handled as a start.
        String act = intent == null ? ACT_START : intent.getAction();
        // Stop, and a pause with no worker, return before foreground(). Either sent with a plain
        // start while not listening therefore never promotes the service.
        if (ACT_STOP.equals(act)) {
            boolean fromNote = intent != null
                    && intent.getBooleanExtra("from_notification", false);
            stopAll(fromNote ? "Stopped from the notification."
                    : "Stopped.");
            return START_NOT_STICKY;
        }
        // A pause with no listener running has nothing to pause, so it stops like a stop.
        if (ACT_PAUSE.equals(act) && worker == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every other command runs in the foreground.
        try {
            // startForegroundService obliges the service to call startForeground soon, so every
            // command but stop and an idle pause does that first, before any enabled check can
            // return.
            foreground();
        } catch (RuntimeException e) {
            // The OS refused to host the listener: leave a card asking
            // for a tap and stop.
            String why = "listener could not start: "
                    + e.getClass().getSimpleName()
                    + (intent == null ? " (system restart)" : "");
            note(why);
            needsTap();
            stopSelf();
            return START_NOT_STICKY;
        }
        // This path sets the pause and returns without starting a worker. The loop only honors it
        // if a worker is already running.
        if (ACT_PAUSE.equals(act) && intent != null
                && "user".equals(intent.getStringExtra("reason"))) {
            // The notification's "15 min" chip: the hub yields the mic
            // for a fixed 15 minutes and resumes on its own when they
            // pass (the listen loop checks userPausedUntil). No screen
            // auto-resume.
            userPausedUntil = System.currentTimeMillis() + StatusNotification.PAUSE_MS;
            note("paused 15 min from the notification");
            pause("user", "Paused for 15 min");
            return START_STICKY;
        }
        if (ACT_PAUSE.equals(act)) {
            // A pause with no intent or no reason is treated as a call. Any reason other than
            // "reply" shows the call text.
            String r = intent == null ? "call"
                    : intent.getStringExtra("reason");
            String why = "reply".equals(r) ? "Paused while the phone speaks"
                    : "Paused for a call";
            pause(r == null ? "call" : r, why);
            return START_STICKY;
        }
        // Clearing the counts makes them cover only this test.
        if (ACT_TEST.equals(act)) { testMode = true; HITS.clear(); }
        else if (ACT_START.equals(act)) testMode = false;
        // Gate on the owner's saved switch; a test runs even with it off.
        if (!VoiceHub.table(this).enabled && !testMode) {
            stopAll("Voice hub is off.");
            return START_NOT_STICKY;
        }
        // A start or test clears any pause, including a 15-min one, before the worker reads it.
        paused = false; pauseReason = ""; pausedAt = 0; userPausedUntil = 0;
        if (intent == null) note("listener restarted by Android after the app was stopped");
        registerScreen();
        // Only one capture thread: a repeated start while one runs only updates state.
        if (worker == null) {
            stopping = false;
            worker = new Thread(this::loop, "hub-listen");
            worker.start();
        }
        return START_STICKY;
    }

    private volatile boolean fg;

    private void foreground() {
        fg = true;
        Notification n = StatusNotification.build(this);
        try {
            // API 30 and later take the microphone type here, which the platform requires for mic
            // capture from a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(StatusNotification.ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else startForeground(StatusNotification.ID, n);
        } catch (RuntimeException e) {
            // A foreground start can be refused. Propagate so the
            // caller falls through to needsTap().
            fg = false;
            throw e;
        }
        StatusNotification.refresh(this, true);
    }

    private void registerScreen() {
        // Registered once per service instance; repeated starts keep the same receiver.
        if (screen != null) return;
        screen = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // A user pause must survive screen events too: the
                // 15-min chip yields the mic regardless, and a
                // screen-on must not lift it early.
                if ("user".equals(pauseReason)) return;
                if (Intent.ACTION_SCREEN_OFF.equals(i.getAction())
                        && !AmbientTap.listenScreenOff(c)) {
                    // Pause while the screen is off, unless the ambient
                    // tap listens through it.
                    pause("screen", "Paused: screen off");
                } else if (Intent.ACTION_SCREEN_ON.equals(i.getAction())
                        && (pauseReason.equals("screen") || !paused)) {
                    // Screen-on lifts only a screen pause.
                    paused = false; pauseReason = "";
                    status = "Listening";
                    changed();
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(screen, f);
        // Honor a screen already off when listening starts: without
        // this the pause waits for the next screen-off, which never
        // comes if it was already off when they turned listening on.
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null && !pm.isInteractive()
                && !AmbientTap.listenScreenOff(this)) {
            pause("screen", "Paused: screen off");
        }
    }

    private volatile Thread worker;
    /** True while listening is paused and the mic is yielded. */
    private volatile boolean paused;
    /** What paused the loop: "call", "reply", "user" (the 15-min chip)
     *  or "screen", which resumes when the screen comes back on. */
    private volatile String pauseReason = "";
    /** When the current pause began (wall clock). Lets the loop lift a
     *  stuck pause nothing will ever clear. */
    private volatile long pausedAt;
    /** End of the notification's "15 min" pause, 0 when none. The
     *  pause holds until then, then the loop resumes listening. */
    static volatile long userPausedUntil;
    /** Consecutive silenced windows; three in a row ask for a tap. */
    private int silencedInRow;

    private void pause(String reason, String why) {
        // pausedAt lets ListenGuard.stuckPause judge how long this pause has lasted.
        paused = true; pauseReason = reason;
        pausedAt = System.currentTimeMillis(); status = why; changed();
    }

    /** How many times the listener restarted after a failure. */
    static volatile int restarts;

    /** Records why listening stopped, with the time, for Diagnostics. */
    private static void note(String why) {
        // The US locale keeps the time in ASCII digits whatever the device language.
        lastStop = why + " @"
                + new java.text.SimpleDateFormat("HH:mm:ss",
                        java.util.Locale.US).format(new java.util.Date());
        Diag.w("listener", why);
    }
    private BroadcastReceiver screen;
    private volatile boolean stopping;

    /** Leave a persistent card asking the owner to tap, instead of a
     *  log line. Cleared once recording starts again. */
    static void needsTap(Context ctx, String why) {
        StatusNotification.needsTap = why;
        StatusNotification.refresh(ctx, true);
    }
    private void needsTap() {
        needsTap(this, "Android stopped the listener. Tap to turn it back on.");
    }

    private void stopAll(String why) {
        // Stamp the reason before the worker tears down: a stopped
        // listener otherwise looks gone with no explanation.
        note("stopped: " + why);
        // stopping is set before the interrupt, so the loop and listen() see it and return without
        // a restart.
        stopping = true;
        listening = false;
        testMode = false;
        status = why;
        Thread t = worker;
        if (t != null) {
            t.interrupt();
        }
        // Clearing worker lets a later start create a fresh thread.
        worker = null;
        if (screen != null) {
            try { unregisterReceiver(screen); } catch (RuntimeException ignored) {}
            screen = null;
        }
        fg = false;
        // Clear any 15-min pause so it does not outlive the stop.
        userPausedUntil = 0;
        // Keep the notification attached while the link service is on.
        stopForeground(LinkService.isOn()
                ? STOP_FOREGROUND_DETACH : STOP_FOREGROUND_REMOVE);
        stopSelf();
        changed();
        StatusNotification.refresh(this, true);
    }

    /** Lifts the pause once a page is over, unless the hub is stopping or
     *  off, the console is in front, a page still claims the mic, the
     *  pause is for a call whose sheet still holds the mic or for the
     *  owner's 15 min, or the screen is off and the ambient tap does not
     *  listen through it. */
    static void resumeAfterPage() {
        // This clears only the flags. The listen loop picks up the change on its next pass, within
        // about 250 ms.
        HubService s = current;
        if (s == null || s.stopping || !VoiceHub.table(s).enabled
                || HubService.consoleInFront
                || VoiceHub.voice.pageClaimed()
                || ("call".equals(s.pauseReason) && nativeMic.assistantOpen())
                || "user".equals(s.pauseReason)) return;
        PowerManager pm =
                s.getSystemService(PowerManager.class);
        if (pm != null && !pm.isInteractive()
                && !AmbientTap.listenScreenOff(s)) return;
        s.paused = false; s.pauseReason = "";
    }

    /** Runs listen() until stopped: right away again after a configuration
     *  change, and with backoff after a failure. */
    private void loop() {
        int consecutiveFailures = 0;
        while (!stopping && !Thread.currentThread().isInterrupted()) {
            // The revision is read before setup, so a bump during setup makes listen() return null
            // on its first pass and rebuild.
            long loopRev = configRevision.get();
            long loopStart = System.currentTimeMillis();
            String failure = listen(loopRev);
            // An interrupt from stopAll or onDestroy can surface as a failure label; checking here
            // keeps it from counting as a restart.
            if (stopping || Thread.currentThread().isInterrupted()) break;
            if (failure == null) {
                // Rebuild with the new configuration; failures start over.
                consecutiveFailures = 0;
                continue;
            }
            consecutiveFailures = ListenGuard.nextFailures(
                    consecutiveFailures,
                    System.currentTimeMillis() - loopStart);
            restarts++;
            long delay = ListenGuard.backoff(consecutiveFailures);
            String why = "restarting after " + failure
                    + " (try " + consecutiveFailures
                    + ", in " + (delay / 1000) + " s)";
            note(why);
            status = "Restarting the listener: " + failure;
            changed();
            // An interrupt during the backoff ends the loop instead of retrying.
            try { Thread.sleep(delay); }
            catch (InterruptedException stop) {
                break;
            }
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /** Returns null after a stop, an interrupt or a configuration change,
     *  or a short failure label for a restart with backoff. */
    private String listen(long rev) {
        KeywordSpotter spotter = null;
        OnlineStream stream = null;
        AudioRecord rec = null;
        // Every resource is declared here so the finally can release
        // whatever was already built, even after a mid-setup failure.
        Vad vad = null;
        boolean recording = false; long lastAudioAt = 0;
        try {
            spotter = VoiceHub.spotter(this,
                    WakeWords.tuneShort(Hub.wakeSpecs(VoiceHub.activeTable(this)),
                            VoiceHub.bpe(this)));
            vad = VoiceHub.vad(this);
            stream = spotter.createStream("");

            final int RATE = VoiceHub.RATE, BLOCK = VoiceHub.FRAME;
            short[] audio = new short[BLOCK];
            java.util.ArrayDeque<float[]> preRoll = new java.util.ArrayDeque<>();
            boolean inSpeech = false;
            int hangover = 0;
            long speechStartFrame = 0;
            final int PRE_ROLL = 10;             // ~320 ms before onset
            final int HANGOVER = 20;             // frames fed after speech ends

            while (!stopping && !Thread.currentThread().isInterrupted()) {
                // A configuration bump ends this pass; the finally releases everything and loop()
                // rebuilds.
                if (rev != configRevision.get()) return null;
                // Re-read the assistants store on every pass.
                AssistantsStore.checkForChange(this);
                long now = System.currentTimeMillis();
                boolean busy = nativeMic.assistantOpen() || consoleInFront
                        || VoiceHub.voice.pageClaimed();

                // While paused the mic is released, and the loop polls every 250 ms. Only the
                // 15-min deadline or a stuck-pause check can lift the pause from here.
                if (paused) {
                    // The 15-min pause ends once its time has passed;
                    // a screen event cannot lift it early.
                    if ("user".equals(pauseReason)
                            && now >= userPausedUntil) {
                        note("15-min pause ended: listening again");
                        paused = false; pauseReason = ""; pausedAt = 0;
                        userPausedUntil = 0;
                        status = "Listening"; changed();
                        // fall through: the start path below relistens
                    } else {
                        // Lift a pause that nothing ended.
                        if (ListenGuard.stuckPause(now, pausedAt,
                                pauseReason, busy)) {
                            note("lifted a pause nobody ended ("
                                    + pauseReason + ")");
                            paused = false; pauseReason = "";
                            pausedAt = 0;
                            status = "Listening"; changed();
                            // fall through to the start path below
                        } else {
                            if (recording) {
                                rec.stop(); rec.release(); rec = null;
                                recording = false;
                                nativeMic.releasedRecorder(
                                        Thread.currentThread());
                                listening = false;
                                changed();
                            }
                            Thread.sleep(250);
                            continue;
                        }
                    }
                }

                // Another app can silence the microphone without an
                // error: after a stretch of all-zero audio re-open it,
                // and after three in a row ask for a tap.
                if (recording && !paused && !busy
                        && ListenGuard.silenced(now, lastAudioAt, false)) {
                    HITS.merge("mic_silenced", 1, Integer::sum);
                    // silencedInRow resets only when real audio arrives, so the tap card appears
                    // on exactly the third silenced window in a row.
                    if (++silencedInRow == 3) needsTap();
                    note("microphone silenced by another app for 20 s: re-opening it");
                    rec.stop(); rec.release();
                    nativeMic.releasedRecorder(Thread.currentThread());
                    recording = false; rec = null;
                    listening = false;
                    changed();
                    Thread.sleep(1000);   // let the other app release first
                    // Zeroed here; the next successful start sets it again before the silence
                    // check can run.
                    lastAudioAt = 0;
                    continue;
                }

                // Yield the microphone while paused, while the console is
                // in front, the assistant is open or a page claims it.
                if (!paused && !consoleInFront
                        && !nativeMic.assistantOpen()
                        && !VoiceHub.voice.pageClaimed()) {
                    if (!recording) {
                        // Another owner holds the recorder: retry every 50 ms without touching the
                        // mic.
                        if (!nativeMic.tryRecorder(Thread.currentThread())) {
                            Thread.sleep(50);
                            continue;
                        }
                        rec = VoiceHub.mic();
                        // A throw here goes to the backoff in loop(); the finally still releases
                        // the recorder and the arbiter claim.
                        if (rec.getState() != AudioRecord.STATE_INITIALIZED)
                            throw new IllegalStateException(
                                    "microphone unavailable (in use by another app?)");
                        rec.startRecording();
                        // Verify it actually started so a held mic
                        // triggers the backoff, not a silent stall.
                        if (rec.getRecordingState()
                                != AudioRecord.RECORDSTATE_RECORDING)
                            throw new IllegalStateException(
                                    "microphone did not start (in use by another app?)");
                        recording = true; lastAudioAt = System.currentTimeMillis();
                        listening = true;
                        // Recording really started: a stale "tap it
                        // back on" card must not outlive it.
                        StatusNotification.needsTap = "";
                        status = testMode ? "Testing" : "Listening";
                        vad.reset();       // fresh segmenter per listen window
                        changed();
                    }
                    int n = rec.read(audio, 0, BLOCK);
                    if (ListenGuard.readFailed(n))
                        throw new IllegalStateException("microphone read failed (" + n + ")");
                    // A zero-length read counts no frame and feeds nothing.
                    if (n == 0) continue;

                    // Track live input level (not only non-zero reads): another
                    // app holding the mic can leave reads returning 0s, so a
                    // read-success-only timestamp cannot detect silencing.
                    frames++;
                    int maxAmp = 0;
                    for (int i = 0; i < n; i++) {
                        int a = Math.abs(audio[i]);
                        if (a > maxAmp) maxAmp = a;
                    }
                    // 30 blocks is about 960 ms between decays of the displayed peak.
                    if (maxAmp > peak || frames % 30 == 0) {
                        // A new peak is kept at once; every 30 frames the
                        // peak follows the current level.
                        peak = maxAmp;
                    }
                    if (maxAmp > 0) {
                        lastAudioAt = System.currentTimeMillis();
                        silencedInRow = 0;
                    }

                    float[] f = VoiceHub.toFloat(audio, n);
                    vad.acceptWaveform(f);
                    // Finished speech segments go to the ambient tap.
                    while (!vad.empty()) {
                        AmbientTap.offer(this, vad.front());
                        vad.pop();
                    }
                    // The matcher hears live frames while the VAD detects
                    // speech, with pre-roll before the onset and a short
                    // hangover after it.
                    boolean speech = vad.isSpeechDetected();
                    if (speech) speechFrames++;
                    // Onset is stamped with the frame already counted for this block, so a hit in
                    // the first block measures 0 ms.
                    if (speech && !inSpeech) {
                        speechStartFrame = frames;
                    }
                    if (speech) {
                        // hangover is 0 only at a fresh onset, so the buffered pre-roll is
                        // replayed once, before the onset frame, and the matcher hears the start
                        // of the word. During a hangover the matcher was already fed, so replaying
                        // would duplicate audio.
                        if (hangover == 0) {
                            for (float[] p : preRoll)
                                stream.acceptWaveform(p, RATE);
                        }
                        preRoll.clear();
                        // Every speech frame restarts the 20-frame hangover (about 640 ms). It
                        // counts down only on non-speech frames, and the frame that takes it to 0
                        // is still fed.
                        hangover = HANGOVER;
                    }
                    if (hangover > 0) {
                        fedFrames++;
                        stream.acceptWaveform(f, RATE);
                        if (!speech) hangover--;
                        while (spotter.isReady(stream)) {
                            spotter.decode(stream);
                            KeywordSpotterResult r =
                                    spotter.getResult(stream);
                            if (r != null && r.keyword != null
                                    && !r.keyword.isEmpty()) {
                                // Reset right after a hit so the decoder's remaining state does
                                // not report the same keyword again.
                                spotter.reset(stream);
                                // A wake word must start the utterance,
                                // measured from speech start; one heard
                                // mid-sentence is only counted.
                                long utteranceMs = (frames
                                        - speechStartFrame)
                                        * BLOCK * 1000 / RATE;
                                if (!WakeWords.startsUtterance(utteranceMs)) {
                                    HITS.merge("midsentence_"
                                            + r.keyword, 1,
                                            Integer::sum);
                                } else if (!testMode
                                        && AmbientTap.silentNames(this)) {
                                    // Silent names go to the ambient
                                    // routing only, never to a wake
                                    // session.
                                    lastHit = r.keyword
                                            + "@" + System
                                                    .currentTimeMillis();
                                    HITS.merge(r.keyword, 1,
                                            Integer::sum);
                                    if (!AmbientTap.wakeHit(this,
                                            r.keyword,
                                            System.currentTimeMillis()))
                                        HITS.merge("unrouted_"
                                                + r.keyword, 1,
                                                Integer::sum);
                                    changed();
                                    // This continues the decode loop, not the listen loop, so the
                                    // rest of the ready audio is still decoded.
                                    continue;
                                } else onHit(r.keyword);
                            }
                        }
                    } else {
                        // Frames outside speech only fill the pre-roll, which keeps the newest 10
                        // blocks (about 320 ms). Nothing reaches the matcher then.
                        preRoll.addLast(f);
                        while (preRoll.size() > PRE_ROLL) preRoll.removeFirst();
                    }
                    inSpeech = speech;
                } else {
                    // Busy or paused: release the recorder so the assistant, console or page can
                    // open the mic.
                    if (recording) {
                        rec.stop(); rec.release(); rec = null;
                        recording = false; listening = false;
                        nativeMic.releasedRecorder(
                                Thread.currentThread());
                        changed();
                    }
                    Thread.sleep(250);
                }
            }
            return null;   // stopping: nothing to restart
        } catch (InterruptedException stop) {
            return null;
        } catch (Throwable failure) {
            // A failure with no message is labeled by its class name, so the restart note is never
            // empty.
            String why = failure.getMessage() == null
                    ? failure.getClass().getSimpleName()
                    : failure.getMessage();
            status = "Could not listen: " + why;
            return why;
        } finally {
            // rec can exist without having started, so stop() may throw; release() still runs.
            if (rec != null) {
                try { rec.stop(); } catch (RuntimeException ignored) {}
                rec.release();
            }
            nativeMic.releasedRecorder(Thread.currentThread());
            if (stream != null) stream.release();
            if (spotter != null) spotter.release();
            if (vad != null) vad.release();
            listening = false;
            changed();
        }
    }

    /**
     * Counts the hit first, so a test or a failed route still shows in the counts.
     */
    private void onHit(String keyword) {
        lastHit = keyword + "@" + System.currentTimeMillis();
        HITS.merge(keyword, 1, Integer::sum);
        changed();
        // A test only counts hits; it never routes or opens a session.
        if (testMode) return;   // verify only: count, never arm
        Hub.Route r = Hub.routeWake(VoiceHub.activeTable(this), keyword,
                        null, t -> false);
        if (!r.ok) {
            status = "Heard \"" + keyword + "\": " + r.reason;
            changed();
            return;
        }
        // Yield the mic while the call runs.
        pause("call", "In a call");
        if (r.threadId != null) VoiceHub.setLastThread(this, r.threadId);

        Intent i = new Intent(this, AssistActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.pelvilio.phone.THREAD", r.threadId)
                .putExtra("com.pelvilio.phone.LABEL", r.entry.label)
                .putExtra("com.pelvilio.phone.DOT", "dot".equals(r.route))
                .putExtra("com.pelvilio.phone.FROM_HUB", true)
                .putExtra(VoiceHub.EXTRA_INTERNAL_TOKEN,
                        VoiceHub.internalToken());
        // Prefer the voice interaction session when it is running.
        PhoneVoiceInteractionService vis = PhoneVoiceInteractionService.instance;
        if (vis != null) {
            Bundle a = new Bundle();
            a.putString("com.pelvilio.phone.THREAD", r.threadId);
            a.putString("com.pelvilio.phone.LABEL", r.entry.label);
            a.putBoolean("com.pelvilio.phone.FROM_HUB", true);
            a.putBoolean("com.pelvilio.phone.DOT", "dot".equals(r.route));
            a.putString(VoiceHub.EXTRA_INTERNAL_TOKEN,
                    VoiceHub.internalToken());
            try {
                // On success the activity path is skipped; a failure falls through to the activity
                // launch.
                vis.showSession(a, 0);
                return;
            } catch (RuntimeException ignored) { /* fall through */ }
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with the same
        // request code, so the launch carries this hit's thread and label.
        PendingIntent pi = PendingIntent.getActivity(this, 4, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Launch directly, and post a full-screen notification as well.
        try { pi.send(); } catch (PendingIntent.CanceledException ignored) {}
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) {
            // Creating a channel that already exists keeps the existing one, so this is repeated
            // on every hit.
            nm.createNotificationChannel(new NotificationChannel(
                    "hub_call", "Voice calls",
                    NotificationManager.IMPORTANCE_HIGH));
            nm.notify(7402, new Notification.Builder(this, "hub_call")
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle("Talking to " + r.entry.label)
                    .setContentText("Tap to open the call")
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(pi, true)
                    .setContentIntent(pi)
                    .setAutoCancel(true).build());
        }
    }

    @Override public void onDestroy() {
        // Without stopping set, the destroy came from Android, not from stopAll.
        if (!stopping) note("service destroyed by Android (not the owner's Stop)");
        // A newer instance may already be current; only this instance clears itself.
        if (current == this) current = null;
        // Set stopping before the interrupt so the loop does not take
        // the interrupt for a failure and restart.
        stopping = true;
        Thread t = worker;
        if (t != null) t.interrupt();
        if (screen != null) {
            try { unregisterReceiver(screen); } catch (RuntimeException ignored) {}
            screen = null;
        }
        listening = false;
        super.onDestroy();
    }
}
