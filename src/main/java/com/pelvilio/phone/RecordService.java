/*
 * Runs one clip on the main looper. onStartCommand enters the foreground, takes the approved
 * session from Recorder.allowedSession and calls begin. begin turns the stored consent result into
 * a MediaProjection, sizes the video through RecordPlan and feeds a MediaRecorder surface from a
 * mirrored virtual display. It then schedules finish after session.seconds. The notification Stop
 * action, stopNow, the projection's onStop, the timer and onDestroy all end in finish; setup
 * errors end in fail. Each of these reports once, through Recorder.finished or Recorder.failed,
 * and then stopAll ends the service.
 */
package com.pelvilio.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.RecordPlan;

import java.io.File;
import java.util.Map;

/**
 * The recording itself, run as a foreground service. It is started from the
 * consent result, captures the screen as H.264 video into an .mp4 in app
 * storage, stops by itself after the asked seconds, and records no audio.
 */
public final class RecordService extends Service {

    static final String CH_REC = "record_on";
    static final String STOP = "com.pelvilio.phone.RECORD_STOP";

    /**
     * It is volatile because stopNow is called from the request thread in Recorder.run; it is
     * cleared in stopAll and onDestroy.
     */
    private static volatile RecordService instance;

    static void stopNow() {
        RecordService svc = instance;
        // Posting to the main looper keeps finish from running alongside the timer or the
        // projection callback, which use the same handler.
        if (svc != null) svc.main.post(() -> svc.finish(true));
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private Recorder.Session session;
    private MediaProjection projection;
    private VirtualDisplay display;
    private MediaRecorder recorder;
    private File file;
    private long startedAt;
    private int width, height;
    /**
     * The finished flag makes teardown and reporting happen once. The started flag turns any later
     * non-Stop start command into a no-op.
     */
    private boolean finished;
    private boolean started;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && STOP.equals(intent.getAction())) {
            finish(true);
            return START_NOT_STICKY;
        }
        if (started) return START_NOT_STICKY;
        started = true;
        instance = this;
        session = Recorder.allowedSession();

        // startForeground comes before any early return because a service started with
        // startForegroundService must enter the foreground. Without a session, stopAll takes it
        // straight down again.
        Notification n = notification(session == null ? 0 : session.seconds);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Recorder.NID_REC, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(Recorder.NID_REC, n);
        }
        if (session == null) { stopAll(); return START_NOT_STICKY; }

        // Any failure while setting up the capture is reported to the waiting request.
        try {
            // Throwable covers prepare's IOException, clip-file errors and runtime refusals. fail
            // releases whatever had been created by then.
            begin();
        } catch (Throwable refused) {
            fail("Android did not start the screen recording on this phone.");
        }
        return START_NOT_STICKY;
    }

    private void begin() throws Exception {
        MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
        // resultCode and data are the consent activity's result, stored on the session by
        // Recorder.consented.
        projection = mpm == null ? null
                : mpm.getMediaProjection(session.resultCode, session.data);
        if (projection == null) { fail("Android did not hand over the screen for recording."); return; }

        // Android may end the projection itself; treat that like a Stop.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { main.post(() -> finish(true)); }
        }, main);

        WindowManager wm = getSystemService(WindowManager.class);
        Rect bounds;
        // getMaximumWindowMetrics is Android 11 and later; before it the display gives its size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            bounds = wm.getMaximumWindowMetrics().getBounds();
        } else {
            Point real = new Point();
            wm.getDefaultDisplay().getRealSize(real);
            bounds = new Rect(0, 0, real.x, real.y);
        }
        int[] size = RecordPlan.videoSize(bounds.width(), bounds.height());
        width = size[0];
        height = size[1];
        // The screen density is passed to the virtual display so content is laid out as on the
        // real screen.
        int density = getResources().getDisplayMetrics().densityDpi;

        file = Recorder.newClipFile(this);
        recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(this) : new MediaRecorder();
        // Video only: no audio source is set.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setVideoSize(width, height);
        recorder.setVideoFrameRate(RecordPlan.FPS);
        recorder.setVideoEncodingBitRate(RecordPlan.BITRATE);
        recorder.setOutputFile(file.getPath());
        // prepare must come before getSurface, which is only valid on a prepared recorder.
        recorder.prepare();

        display = projection.createVirtualDisplay("Augmentation AI recording",
                width, height, density,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, main);
        // Recording starts once the virtual display is drawing into the recorder's surface.
        recorder.start();
        // A nonzero startedAt is the sign that recording began; finish uses it to decide whether
        // stop() may be called.
        startedAt = System.currentTimeMillis();
        // For example, 10 seconds schedules finish(false) after 10000 ms, so stopped_early comes
        // back false.
        main.postDelayed(() -> finish(false), session.seconds * 1000L);
    }

    /** Stop, finalize the file, and hand the result to the waiting executor. */
    private void finish(boolean byRequest) {
        // With no session there is nothing to report, so the service only shuts down; otherwise a
        // repeat call does nothing.
        if (finished || session == null) { if (session == null) stopAll(); return; }
        finished = true;
        // This is wall-clock time until the stop request; a start at 1000 and a finish at 11250
        // give 10250 ms.
        long durationMs = startedAt == 0 ? 0 : System.currentTimeMillis() - startedAt;
        boolean ok = startedAt != 0;
        if (recorder != null) {
            if (ok) {
                // MediaRecorder.stop throws when no usable data was written, which is treated here
                // as an empty recording.
                try { recorder.stop(); } catch (RuntimeException tooShort) { ok = false; }
            }
            recorder.release();
        }
        if (display != null) display.release();
        if (projection != null) {
            try { projection.stop(); } catch (RuntimeException ignored) { }
        }

        // The reply carries a path made of RecordPlan.FOLDER and the file name, not the absolute
        // app-storage path.
        if (ok && file != null && file.length() > 0) {
            long size = file.length();
            Map<String, Object> result = Json.map(
                    "path", RecordPlan.FOLDER + "/" + file.getName(),
                    "size", size,
                    "duration_ms", durationMs,
                    "seconds_asked", (long) session.seconds,
                    "width", (long) width, "height", (long) height,
                    "fps", (long) RecordPlan.FPS, "bitrate", (long) RecordPlan.BITRATE,
                    "mime", RecordPlan.MIME, "audio", false,
                    "stopped_early", byRequest);
            Recorder.finished(session, result);
        } else {
            // Drop an empty file rather than handing back a path that does not play.
            if (file != null && file.length() == 0) file.delete();
            Recorder.failed(session, new OpError("failed",
                    "The recording came out empty. Try again with the screen on."));
        }
        stopAll();
    }

    private void fail(String reason) {
        if (finished) return;
        finished = true;
        if (recorder != null) {
            // release without stop: here the file is not finalized.
            try { recorder.release(); } catch (RuntimeException ignored) { }
        }
        if (display != null) display.release();
        if (projection != null) {
            try { projection.stop(); } catch (RuntimeException ignored) { }
        }
        // Only a zero-length file is removed; a partly written one stays on disk.
        if (file != null && file.length() == 0) file.delete();
        Recorder.failed(session, new OpError("failed", reason));
        stopAll();
    }

    private void stopAll() {
        // This drops the pending auto-stop timer and any posted finish, so neither runs after the
        // service stops.
        main.removeCallbacksAndMessages(null);
        // The reference is cleared only while it still points at this service.
        if (instance == this) instance = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private Notification notification(int seconds) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates it, so doing this on every start is
        // harmless.
        NotificationChannel ch = new NotificationChannel(CH_REC, "Screen recording",
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Shows while an assistant's screen recording runs, with a Stop button.");
        ch.setSound(null, null);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);

        // The Stop action restarts this service with the STOP action, which onStartCommand checks
        // first.
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, RecordService.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CH_REC)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(getColor(R.color.accent))
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentTitle("Recording your screen for an assistant")
                .setContentText("One clip of " + seconds + " seconds, then it stops"
                        + " by itself. Tap Stop to end it now.")
                .addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this shows the notification immediately instead of after the
            // system's usual delay.
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * The service is start-only; binding returns no interface.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Destroyed mid-recording: keep what has been written so far.
        if (!finished && session != null) finish(true);
        // finish normally clears this through stopAll; it is repeated here for a destroy that
        // skipped finish.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
