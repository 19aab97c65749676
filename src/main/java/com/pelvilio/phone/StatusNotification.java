/*
 * Builds and posts the single status notification for the link service and the listening service.
 * refresh() builds a key string from every input the notification shows and reposts only when that
 * key changes or when forced. build() puts together the title, body and up to three actions.
 * channel() runs before every post; it recreates the channel and removes older notification ids
 * and channels. refresh is synchronized, so comparing the key and storing lastKey cannot
 * interleave between threads.
 */
package com.pelvilio.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import com.pelvilio.phone.core.Hub;

import java.util.Date;

/**
 * The one notification the app can leave in your shade. It folds Phone link and Listening into a
 * single entry, with one toggle per piece in the action row.
 *
 * Ongoing while either service runs in the foreground.
 */
final class StatusNotification {

    /**
     * build() passes this channel id to the builder. Keeping ID fixed means each notify replaces
     * the same shade entry instead of adding a new one.
     */
    static final String CH = "status";
    static final int ID = 1;

    /** Length of a user pause: 15 minutes. */
    static final long PAUSE_MS = 15 * 60_000L;
    /**
     * These channel ids are deleted on every channel() call. The null check skips channels that
     * are already gone.
     */
    private static final String[] STALE = { "link", "active", "hub", "hub_stopped" };
    /**
     * These notification ids are cancelled on every channel() call.
     */
    private static final int[] STALE_IDS = { 7401, 7403 };

    /**
     * Starts empty, and a real key always contains "|" separators, so the first refresh always
     * posts.
     */
    private static volatile String lastKey = "";
    /** Something the user needs to act on. Empty in the normal case. */
    static volatile String needsTap = "";

    private StatusNotification() {}

    static void channel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CH, "Phone link and listening", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("The one notification that shows Phone link and wake-word listening, with on/off and pause.");
        ch.setShowBadge(false);                                 // it is a control, not a thing counted at 1
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);

        // Remove stale notifications and channels.
        for (int id : STALE_IDS) nm.cancel(id);
        for (String id : STALE) {
            try { if (nm.getNotificationChannel(id) != null) nm.deleteNotificationChannel(id); }
            catch (RuntimeException e) { /* stale removal is best-effort */ }
        }
    }

    /** Anything that needs to keep this notification up. */
    static boolean anyForeground() {
        // Decides whether the entry is ongoing, and together with needsTap whether refresh posts
        // at all.
        return LinkService.isOn() || HubService.isOn();
    }

    static void refresh(Context ctx) { refresh(ctx, false); }

    /**
     * Recompose and re-notify, but only when something it is built from has actually moved, unless forced.
     */
    static synchronized void refresh(Context ctx, boolean force) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        String key = key(ctx);
        // force skips only this comparison. The nothing-to-show check below still applies.
        if (!force && key.equals(lastKey)) return;
        // Returns before lastKey is stored, so this skip is never recorded as a post.
        if (!anyForeground() && needsTap.isEmpty()) return;     // nothing left to show
        channel(ctx);
        nm.notify(ID, build(ctx));
        // Stored only after notify returns, so if notify throws, the next refresh with the same
        // key tries again.
        lastKey = key;
    }

    /**
     * Joins the changing values that build() reads with "|" separators, for example
     * "true|false|true|true|0|Listening|...". Any change in one of them makes the next refresh
     * post again.
     */
    private static String key(Context ctx) {
        return LinkService.isOn() + "|" + LinkService.handsOnNow()
                + "|" + HubService.isOn() + "|" + HubService.listening + "|" + HubService.userPausedUntil + "|" + HubService.status
                + "|" + needsTap + "|" + Store.account(ctx) + "|" + Store.linked(ctx)
                + "|" + HubService.testMode + "|" + HubService.configRevision.get();
    }

    static Notification build(Context ctx) {
        channel(ctx);
        boolean linkOn = LinkService.isOn(), hubOn = HubService.isOn(), attended = LinkService.handsOnNow();
        // The listening toggle is offered only when the wake table is enabled or AmbientTap is
        // ready.
        boolean wake = VoiceHub.table(ctx).enabled || AmbientTap.ready(ctx);
        long pausedUntil = HubService.userPausedUntil;
        // Paused needs the hub on and a deadline still in the future. Once the deadline has
        // passed, this reads false even though userPausedUntil still holds the old time.
        boolean paused = hubOn && pausedUntil > System.currentTimeMillis();

        // One line is the at-a-glance read: the two states, joined.
        String linkState = linkOn ? "Phone link on" : "Phone link off";
        // Checked in this order: service off, test mode, user pause with its clock time, then a
        // service status beginning with "Paused", and otherwise plain "Listening".
        String hubState = !hubOn ? "Listening off"
                : HubService.testMode ? "Testing wake words"
                : paused
                    ? "Listening paused until "
                        + DateFormat.getTimeFormat(ctx).format(new Date(pausedUntil))
                : (HubService.status != null && HubService.status.startsWith("Paused"))
                    ? HubService.status : "Listening";
        // An attended session replaces the whole title. Otherwise the two states are joined by a
        // middle dot, for example "Phone link on · Listening".
        String title = attended ? "An assistant is using your phone"
                : linkState + " \u00b7 " + hubState;

        // Wake phrases read from the configured table.
        StringBuilder phrases = new StringBuilder();
        // Only enabled entries are listed, comma-joined in table order. Enabled phrases "alpha"
        // and "bravo" give "alpha, bravo".
        for (Hub.Entry entry : VoiceHub.table(ctx).entries) {
            if (entry.enabled) {
                if (phrases.length() > 0) phrases.append(", ");
                phrases.append(entry.phrase);
            }
        }
        String phone = Store.account(ctx);

        StringBuilder body = new StringBuilder();
        if (attended) body.append("Tap Stop to turn off screen access. ");
        // When the link is off, a linked phone says so, and a phone that was never linked adds
        // nothing here.
        if (linkOn) body.append(phone.isEmpty() ? "Your assistants can reach this phone when you allow it." : "Linked to " + phone + ".");
        else if (Store.linked(ctx)) body.append("Phone link is off.");
        // The phrases are shown only while listening is on and not user-paused, and only if at
        // least one is enabled.
        if (hubOn && !paused && phrases.length() > 0) {
            body.append(body.length() > 0 ? " " : "").append("Say: ").append(phrases);
        }
        // Anything the user needs to act on goes last.
        if (!needsTap.isEmpty()) body.append(body.length() > 0 ? " " : "").append(needsTap);

        // Each action below uses its own request code (1 and 30 to 36).
        PendingIntent open = PendingIntent.getActivity(ctx, 30,
                new Intent(ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Ongoing follows anyForeground, so when only needsTap keeps the entry up, the user can
        // swipe it away. setOnlyAlertOnce keeps repeated refreshes from alerting again.
        Notification.Builder b = new Notification.Builder(ctx, CH)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(ctx.getColor(R.color.accent))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setOngoing(anyForeground())
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setLocalOnly(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentIntent(open);
        // From API 31, this asks for the notification to be shown at once for a foreground service
        // instead of after the system's usual delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // The link toggle appears only when a token is stored.
        if (Store.linked(ctx)) {
            // Turning the link off sends to the running service with getService. Turning it on
            // uses getForegroundService, which lets the service start from the background as a
            // foreground service.
            PendingIntent linkAction = linkOn
                    ? PendingIntent.getService(ctx, 31,
                            new Intent(ctx, LinkService.class).setAction(LinkService.LINK_OFF),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getForegroundService(ctx, 32,
                            new Intent(ctx, LinkService.class).setAction(LinkService.LINK_ON),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, linkOn ? "Phone link off" : "Phone link on", linkAction).build());
        }
        if (wake) {
            PendingIntent hubAction = hubOn
                    ? PendingIntent.getService(ctx, 33,
                            new Intent(ctx, HubService.class).setAction("stop").putExtra("from_notification", true),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    // Turning listening on goes through an activity rather than starting the service directly.
                    : PendingIntent.getActivity(ctx, 34,
                            new Intent(ctx, NotifActionActivity.class)
                                    .setAction("com.pelvilio.phone.LISTEN_ON")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_NO_ANIMATION),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, hubOn ? "Listening off" : "Listening on", hubAction).build());
        }
        // Stop takes the place of pause/resume, so the action row holds at most three actions:
        // link, listening, and Stop or pause.
        if (attended) {
            PendingIntent stop = PendingIntent.getBroadcast(ctx, 1, new Intent(ctx, StopReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Stop", stop).build());
        } else if (hubOn) {
            // Resume is offered only while the user pause is still in effect. Otherwise a pause
            // action is sent with reason "user".
            PendingIntent hubAction = paused
                    ? PendingIntent.getService(ctx, 35,
                            new Intent(ctx, HubService.class).setAction("resume"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getService(ctx, 36,
                            new Intent(ctx, HubService.class).setAction("pause").putExtra("reason", "user"),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(new Notification.Action.Builder(null, paused ? "Resume" : "Pause 15 min", hubAction).build());
        }
        return b.build();
    }
}
