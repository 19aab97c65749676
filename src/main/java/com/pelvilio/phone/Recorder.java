package com.pelvilio.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.RecordPlan;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Screen recording on an assistant's request. The owner must allow each clip
 * in Android's screen-capture prompt, which is raised through a notification
 * and the consent activity. Clips are video only and are kept under
 * filesDir/recordings.
 *
 * The executor calls {@link #run} and gets back the finished reply.
 */
final class Recorder {

    /**
     * Separate ids so cancelling the ask notification never removes the recording one.
     */
    static final int NID_ASK = 4101;
    static final int NID_REC = 4102;
    static final String CH_ASK = "record_ask";

    /** One capture request, from consent prompt to finished file. */
    static final class Session {
        final int seconds;
        /**
         * Each latch opens once: consent when the owner answers, done when finished() or failed()
         * is called.
         */
        final CountDownLatch consent = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean allowed;
        volatile int resultCode;
        volatile Intent data;
        volatile Map<String, Object> result;
        volatile OpError error;
        /** Set once the request stopped waiting: no more consent is taken. */
        boolean expired;

        Session(int seconds) { this.seconds = seconds; }
    }

    /**
     * Guarded by Recorder.class. At most one session exists at a time.
     */
    private static Session current;

    private Recorder() {}

    /**
     * Run one clip, blocking until it finishes or the deadline nears. Every
     * refusal comes back as an OpError.
     */
    static Map<String, Object> run(Context ctx, Map<String, Object> args, long deadlineMs)
            throws Exception {
        // R is Android 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw new OpError("unsupported",
                    "Screen recording needs Android 11 or newer on the phone.");
        }
        int seconds = RecordPlan.seconds(args);
        boolean capped = RecordPlan.capped(args);

        // How long the owner may take to answer, given the time left for this request.
        long waitBudget = deadlineMs - System.currentTimeMillis();
        long consentWindow = RecordPlan.consentWindowMs(waitBudget, seconds);
        // A negative window means the owner could not be asked in the time left.
        if (consentWindow < 0) {
            throw new OpError("failed", "There was not enough time to ask the owner"
                    + " before this request ends. Try once more.");
        }

        Session session = new Session(seconds);
        // The single slot is checked and claimed under one lock, so two requests cannot both claim
        // it.
        synchronized (Recorder.class) {
            if (current != null) throw new OpError("failed",
                    "A screen recording is already running on the phone. Wait for it to finish.");
            current = session;
        }
        try {
            ask(ctx, session);
            session.consent.await(consentWindow, TimeUnit.MILLISECONDS);
            synchronized (Recorder.class) {
                // Decided under the same lock that consented() takes, so an answer at the last
                // moment is either counted or refused, never both.
                if (session.consent.getCount() > 0) session.expired = true;
            }
            cancelAsk(ctx);

            if (session.expired) {
                throw new OpError("denied", "The owner did not answer Android's screen"
                        + " recording prompt in time, so nothing was recorded.");
            }
            if (!session.allowed) {
                throw new OpError("denied", "The owner said no to the screen recording,"
                        + " so nothing was recorded.");
            }

            // Leaves 1500 ms before the deadline for the reply, and waits at least 1000 ms. A
            // deadline 20 s away gives 18500 ms.
            long waitMs = deadlineMs - System.currentTimeMillis() - 1500;
            if (!session.done.await(Math.max(1000, waitMs), TimeUnit.MILLISECONDS)) {
                RecordService.stopNow(); // stop early so the reply goes out before the deadline
                // Gives finish() up to 3 s to close the file and report.
                session.done.await(3, TimeUnit.SECONDS);
            }
            if (session.error != null) throw session.error;
            if (session.result == null) {
                throw new OpError("failed", "The recording did not finish in time.");
            }
            Map<String, Object> out = session.result;
            if (capped) {
                // The reply notes the cap whenever RecordPlan reports the asked length was capped.
                out.put("capped_to_seconds", RecordPlan.MAX_SECONDS);
            }
            return out;
        } finally {
            cancelAsk(ctx);
            synchronized (Recorder.class) {
                // Marks the session expired whatever the outcome, so any later consent answer is
                // refused and the slot frees.
                session.expired = true;
                if (current == session) current = null;
            }
        }
    }

    /** Session waiting on the consent activity, if any. */
    static Session waitingForConsent() {
        synchronized (Recorder.class) {
            Session s = current;
            // Only while an answer is still pending and the request is still waiting.
            return (s != null && !s.expired && s.consent.getCount() > 0) ? s : null;
        }
    }

    /** Session the foreground service should capture for, if approved. */
    static Session allowedSession() {
        synchronized (Recorder.class) {
            Session s = current;
            // Approved and not yet finished or failed.
            return (s != null && s.allowed && s.done.getCount() > 0) ? s : null;
        }
    }

    /** Consent activity answered.  Returns the approved session, or null. */
    static Session consented(boolean granted, int resultCode, Intent data) {
        synchronized (Recorder.class) {
            Session s = current;
            if (s == null || s.expired || s.consent.getCount() == 0) return null;
            // A grant without capture data counts as a refusal.
            s.allowed = granted && data != null;
            s.resultCode = resultCode;
            s.data = data;
            s.consent.countDown();
            // Null both for a refusal and for a session that is gone, so the caller starts
            // recording only on approval.
            return s.allowed ? s : null;
        }
    }

    static void finished(Session session, Map<String, Object> result) {
        session.result = result;
        session.done.countDown();
    }

    static void failed(Session session, OpError error) {
        session.error = error;
        session.done.countDown();
    }

    // MARK: storage + ask notification

    static File newClipFile(Context ctx) throws IOException {
        File dir = new File(ctx.getFilesDir(), RecordPlan.PRIVATE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make the recordings folder");
        }
        String base = RecordPlan.fileName(System.currentTimeMillis(), TimeZone.getDefault());
        // Up to 100 names share one base; the 101st clip in that second fails.
        for (int i = 0; i < 100; i++) {
            File f = new File(dir, RecordPlan.nextName(base, i));
            if (!f.exists()) return f;
        }
        throw new IOException("too many clips this second");
    }

    /**
     * Ask the owner: a notification that opens the consent activity, plus an
     * attempt to open that activity right away.
     */
    private static void ask(Context ctx, Session session) {
        // NEW_TASK is needed to start an activity from a non-activity context. SINGLE_TOP reuses
        // an open consent screen instead of stacking another.
        Intent open = new Intent(ctx, RecordConsentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel(CH_ASK,
                    "Screen recording requests", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("An assistant asks to record your screen."
                    + " Nothing is recorded unless you allow it.");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
            PendingIntent pi = PendingIntent.getActivity(ctx, 7, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify(NID_ASK, new Notification.Builder(ctx, CH_ASK)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setColor(ctx.getColor(R.color.accent))
                    .setContentTitle("Record your screen for " + session.seconds + " seconds?")
                    .setContentText("An assistant asks for one short screen recording."
                            + " Tap to choose.")
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setAutoCancel(true)
                    .setTimeoutAfter(RecordPlan.CONSENT_MAX_MS)
                    .setContentIntent(pi)
                    .build());
        }
        try {
            // Android may refuse to open an activity from the background.
            ctx.startActivity(open);
        } catch (RuntimeException ignored) {
            // the activity could not be started: the notification stands
        }
    }

    private static void cancelAsk(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(NID_ASK);
    }
}
