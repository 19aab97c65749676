/*
 * Tracks the delivery reports for one outgoing text that may be split into several parts. The
 * constructor registers the waiter under its id in a static map. Broadcast receivers find it with
 * get() and report each part through onSent and onDelivered, while the sending thread blocks in
 * awaitSent or awaitDelivered and finally calls drop(). The counters and latches are shared
 * between the receiver thread and the waiting thread.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts SMS_SENT / SMS_DELIVERED broadcasts for one send. Every segment of a multipart message
 * carries its own PendingIntent, so we have to wait for all of them- a long message's second part
 * can fail on its own.
 */
final class SmsWait {

    static final String SENT = "com.pelvilio.phone.SMS_SENT";
    static final String DELIVERED = "com.pelvilio.phone.SMS_DELIVERED";

    /**
     * Receivers only get the id back from the intent extra, so this map is how they reach the
     * waiter. An entry stays until drop(), and a second SmsWait with the same id replaces the
     * first.
     */
    private static final ConcurrentHashMap<String, SmsWait> LIVE = new ConcurrentHashMap<>();

    final String id;
    final int parts;
    /**
     * Both latches start at parts, so await returns true only after one callback per part. A parts
     * of 0 leaves them already open, and a negative value makes CountDownLatch throw.
     */
    final CountDownLatch sentLatch, deliveredLatch;
    final AtomicInteger sentOk = new AtomicInteger(), sentFail = new AtomicInteger();
    final AtomicInteger deliveredOk = new AtomicInteger(), deliveredFail = new AtomicInteger();
    /**
     * Stays -1 until a part fails. When several parts fail, only the most recent failure's code
     * and reason are kept.
     */
    volatile int lastSentCode = -1;
    volatile String lastSentReason = "";

    SmsWait(String id, int parts) {
        this.id = id; this.parts = parts;
        this.sentLatch = new CountDownLatch(parts);
        this.deliveredLatch = new CountDownLatch(parts);
        LIVE.put(id, this);
    }

    static SmsWait get(String id) { return LIVE.get(id); }
    void drop() { LIVE.remove(id); }

    void onSent(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            sentOk.incrementAndGet();
        } else {
            sentFail.incrementAndGet();
            lastSentCode = resultCode;
            lastSentReason = sentReason(resultCode);
        }
        // The count drops after the counters and reason are written, so a waiter released here
        // already sees this part's outcome.
        sentLatch.countDown();
    }

    void onDelivered(int resultCode) {
        if (resultCode == Activity.RESULT_OK) deliveredOk.incrementAndGet(); else deliveredFail.incrementAndGet();
        deliveredLatch.countDown();
    }

    boolean awaitSent(long ms) {
        // Returns false both on timeout and on interrupt. The interrupt flag is restored, so that
        // flag is the only way to tell the two apart.
        try { return sentLatch.await(ms, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    boolean awaitDelivered(long ms) {
        try { return deliveredLatch.await(ms, TimeUnit.MILLISECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
    }

    List<PendingIntent> sentIntents(Context ctx) { return intents(ctx, SENT); }
    List<PendingIntent> deliveredIntents(Context ctx) { return intents(ctx, DELIVERED); }

    private List<PendingIntent> intents(Context ctx, String action) {
        List<PendingIntent> out = new ArrayList<>(parts);
        // From API 31 every PendingIntent must declare whether it is mutable, and these declare
        // mutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        for (int i = 0; i < parts; i++) {
            // The data URI differs per id and part, which makes each Intent distinct, so
            // FLAG_UPDATE_CURRENT cannot fold two parts into one PendingIntent even if their
            // request codes coincide.
            Intent it = new Intent(action).setClass(ctx, action.equals(SENT) ? SmsSentReceiver.class : SmsDeliveredReceiver.class)
                    .setData(Uri.parse("aug-sms:" + id + "/" + i))
                    .putExtra("id", id).putExtra("part", i);
            out.add(PendingIntent.getBroadcast(ctx, (id + action + i).hashCode(), it, flags));
        }
        return out;
    }

    /** What SmsManager result codes mean. */
    static String sentReason(int code) {
        // Known SmsManager error constants get a readable reason. Any other code falls to default,
        // for example 42 gives "Android did not send it (code 42)".
        switch (code) {
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF:
                return "the phone radio is off";
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:
                return "Android could not build the message";
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE:
                return "there is no mobile service";
            case android.telephony.SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "the phone is sending too many texts right now";
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "the radio was off or there is no signal";
            default:
                return "Android did not send it (code " + code + ")";
        }
    }
}
