package com.pelvilio.phone;

import android.Manifest;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.pelvilio.phone.core.CodeMask;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.OpError;
import com.pelvilio.phone.core.Texting;
import com.pelvilio.phone.core.Texting.Contact;
import com.pelvilio.phone.core.Texting.Resolve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Texting, contacts and handoffs. */
final class TextOps {

    private TextOps() {}

    /**
     * Dispatches on the request kind. An unknown kind fails with "unsupported", never
     * "bad_args", so callers can tell a missing tool from a malformed call.
     */
    static Map<String, Object> run(Context context, String kind, Map<String, Object> a, long deadline) throws Exception {
        switch (kind) {
            case "text_send":      return send(context, a, deadline);
            case "text_draft":     return draft(context, a);
            case "contact_lookup": return lookup(context, a);
            case "open":           return open(context, a);
            case "messages":       return messages(context, a);
            case "apps":           return apps(context, a);
            default: throw new OpError("unsupported", "Unknown request.");
        }
    }

    // --- text_send ----------------------------------------------------

    /** Sends a text and replies with two separate facts: did it leave the
     *  phone, and did it reach the other person's phone. Delivery may
     *  never be reported, so {@code pending} here is not a failure. */
    static Map<String, Object> send(Context c, Map<String, Object> a, long deadline)
            throws OpError {
        // Permission is checked before the text or the recipient, so a phone without
        // the grant reports "denied" even when the arguments are also wrong.
        if (!Access.has(c, Manifest.permission.SEND_SMS)) {
            throw new OpError("denied", "Android did not allow sending texts. The "
                    + "owner can turn Messages on again in the Brightfield app "
                    + "to grant it.");
        }
        String text = Json.str(a, "text", "");
        // The text is validated before the recipient, so a bad text fails without the
        // address book being read.
        String problem = Texting.checkText(text, true);
        if (problem != null) throw new OpError("bad_args", problem);

        // A resolution error with no matches means "not_found". With matches it means
        // "ambiguous", and the candidates are appended to the message.
        Resolve r = resolve(c, a);
        if (r.error != null) {
            throw new OpError(r.matches.isEmpty() ? "not_found" : "ambiguous",
                    r.error + (r.matches.isEmpty() ? "" : " " + Texting.describeMatches(r.matches)));
        }
        ArrayList<String> parts;
        try {
            // divideMessage can throw on some stacks. That is reported as a failure
            // before anything is sent.
            parts = sms(c).divideMessage(text);
        } catch (RuntimeException e) {
            throw new OpError("failed", "Android could not prepare the message.");
        }
        // A null or empty split still sends the text as one part. This keeps
        // parts.size() at least 1, which the wait and the part count below rely on.
        if (parts == null || parts.isEmpty()) {
            parts = new ArrayList<String>(Collections.singletonList(text));
        }

        // One wait serves every part, sent or delivered.
        String token = UUID.randomUUID().toString().replace("-", "");
        // The wait is sized to the part count. Every exit after this point calls
        // drop(), including both catch paths and the normal path below.
        SmsWait wait = new SmsWait(token, parts.size());
        try {
            List<PendingIntent> sentPIs = wait.sentIntents(c);
            List<PendingIntent> deliveredPIs = wait.deliveredIntents(c);
            // A single part uses the plain send call with its own intents. The
            // multipart call gets fresh list copies of the intent lists.
            if (parts.size() == 1) {
                sms(c).sendTextMessage(r.number, null, parts.get(0),
                        sentPIs.get(0), deliveredPIs.get(0));
            } else {
                sms(c).sendMultipartTextMessage(r.number, null, parts,
                        new ArrayList<PendingIntent>(sentPIs),
                        new ArrayList<PendingIntent>(deliveredPIs));
            }
        } catch (SecurityException e) {
            // The wait is released before the error is thrown, so callbacks that
            // arrive late find nothing registered.
            wait.drop();
            throw new OpError("denied", "Android did not allow sending texts.");
        } catch (RuntimeException e) {
            // There is no way to know what (if anything) left this device,
            // so say so rather than guess.
            wait.drop();
            throw new OpError("failed", "Android did not send the text.");
        }

        long remaining = deadline - System.currentTimeMillis();
        // The wait for "sent" leaves 3 s of the deadline for delivery and the reply,
        // capped at 15 s with a 1 s floor. With 10 s remaining it waits 7 s. With 60 s
        // it waits 15 s. With 2 s it still waits 1 s.
        long sentWait = Math.max(1000, Math.min(15000L, remaining - 3000));
        boolean finished = wait.awaitSent(sentWait);
        // A timeout gives "pending", not "failed". Any part reported as failed makes
        // the whole send "failed".
        String sent = !finished ? "pending"
                : wait.sentFail.get() > 0 ? "failed" : "ok";

        // Delivery is asked for, not assumed.
        String delivered = "pending";
        if ("ok".equals(sent)) {
            // The delivery wait keeps 500 ms in hand and is capped at 8 s. With 5 s
            // remaining it waits 4.5 s. Under 200 ms it is skipped, and the counters
            // are read as they stand.
            long dwait = Math.max(0, Math.min(8000L,
                    (deadline - System.currentTimeMillis()) - 500));
            if (dwait >= 200) wait.awaitDelivered(dwait);
            // "ok" needs every part delivered. "failed" needs every part reported with
            // at least one failure. Any unreported part leaves delivery "pending".
            if (wait.deliveredOk.get() == wait.parts) delivered = "ok";
            else if (wait.deliveredFail.get() > 0
                    && wait.deliveredOk.get() + wait.deliveredFail.get() == wait.parts) {
                delivered = "failed";
            }
        } else if ("failed".equals(sent)) {
            delivered = "not_sent";
        }
        // Released before the reply is built. Only the counters and reason already
        // recorded are read after this.
        wait.drop();

        // A send the network refused becomes an error, not a reply. Only "ok" and
        // "pending" sends return normally.
        if ("failed".equals(sent)) {
            throw new OpError("failed", "The text was not sent: "
                    + (wait.lastSentReason.isEmpty() ? "the network refused it."
                            : wait.lastSentReason + "."));
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("sent", sent);
        out.put("delivered", delivered);
        out.put("to", r.number);
        if (r.chosen != null && r.chosen.name != null) out.put("name", r.chosen.name);
        out.put("parts", parts.size());
        // Counts UTF-16 chars of the whole text, not per part.
        out.put("chars", text.length());
        return out;
    }

    // --- text_draft ---------------------------------------------------

    /** Opens the messaging app with the text filled in, for the person at
     *  the device to review and press send. Returns nothing about whether
     *  they did, because that is genuinely unknown. */
    static Map<String, Object> draft(Context c, Map<String, Object> a) throws OpError {
        String text = Json.str(a, "text", "");
        // The text may be empty here. The body extra below is only added when there is
        // some text.
        String problem = Texting.checkText(text, false);
        if (problem != null) throw new OpError("bad_args", problem);

        Resolve r = resolve(c, a);
        if (r.error != null) {
            throw new OpError(r.matches.isEmpty() ? "not_found" : "ambiguous",
                    r.error + (r.matches.isEmpty() ? "" : " " + Texting.describeMatches(r.matches)));
        }
        // The address is the resolved number, never the raw argument.
        Uri to = Uri.parse("smsto:" + r.number);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is
        // not an Activity.
        Intent intent = new Intent(Intent.ACTION_SENDTO, to)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!text.isEmpty()) intent.putExtra("sms_body", text);
        // Hint that the composer should return after sending. Advisory:
        // only some apps honour it.
        intent.putExtra("exit_on_sent", true);
        // Prefer Google Messages for the composer when it is installed.
        // Not load-bearing: fall back to any handler rather than fail
        // because a phone lacks it.
        if (hasApp(c, "com.google.android.apps.messaging")) {
            intent.setPackage("com.google.android.apps.messaging");
        }
        try {
            // If the preferred package cannot take the intent, the package is cleared
            // so any handler can. If none can, startActivity throws and the catch
            // reports "failed".
            if (intent.resolveActivity(c.getPackageManager()) == null) {
                intent.setPackage(null);
            }
            c.startActivity(intent);
        } catch (RuntimeException e) {
            throw new OpError("failed", "No messaging app could open a draft.");
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("drafted", true);
        out.put("to", r.number);
        if (r.chosen != null && r.chosen.name != null) out.put("name", r.chosen.name);
        out.put("chars", text.length());
        // A preview comes back only when codes may be shown or the text
        // does not look like a security code.
        if (Access.on(c, "codes") || !looksLikeCode(text)) {
            if (!text.isEmpty() && Access.on(c, "codes")) {
                // The preview holds at most 120 chars plus an ellipsis.
                out.put("preview", clip(text, 120));
            } else if (!text.isEmpty()
                    && !CodeMask.HIDDEN.equals(
                            CodeMask.mask(false, r.number, text))) {
                out.put("preview", clip(text, 120));
            }
        }
        return out;
    }

    // --- contact_lookup -----------------------------------------------

    static Map<String, Object> lookup(Context c, Map<String, Object> a) throws OpError {
        // Unlike the other tools, lookup never throws on a resolution error. Not found
        // and ambiguous both come back as "found": false.
        Resolve r = resolve(c, a);
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        if (r.chosen != null) {
            out.put("found", true);
            out.put("name", r.chosen.name);
            out.put("number", r.number);
            // typeLabel returns "" for unlisted types. Those are left out rather than
            // sent empty.
            if (r.chosen.type != null && !r.chosen.type.isEmpty()) {
                out.put("type", r.chosen.type);
            }
            return out;
        }
        out.put("found", false);
        // Candidates are returned together with the resolver's message, so the caller
        // can ask which one was meant.
        if (!r.matches.isEmpty()) {
            List<Object> rows = new ArrayList<Object>();
            for (Contact m : r.matches) rows.add(Texting.matchMap(m));
            out.put("matches", rows);
            out.put("message", r.error);
        } else {
            // Without matches or an error, the caller still receives a message.
            out.put("message", r.error == null ? "No contact matched." : r.error);
        }
        return out;
    }

    // --- messages -----------------------------------------------------

    /** The newest texts in the inbox, by words in them or by sender. Security codes
     *  are hidden unless the codes switch is on, and the search sees only what would
     *  be shown, so it cannot be used to guess a hidden code. */
    static Map<String, Object> messages(Context c, Map<String, Object> a) throws OpError {
        if (!Access.has(c, Manifest.permission.READ_SMS)) {
            throw new OpError("denied", "Android did not allow reading texts. The "
                    + "owner can turn Messages on again to grant it.");
        }
        String search = lower(Json.str(a, "search", null));
        String from = lower(Json.str(a, "from", null));
        boolean codes = Access.on(c, "codes");
        boolean names = Access.has(c, Manifest.permission.READ_CONTACTS);
        Map<String, String> known = new LinkedHashMap<String, String>();
        List<Object> rows = new ArrayList<Object>();
        String[] cols = new String[] {
                Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.READ,
        };
        try (Cursor cur = c.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                cols, null, null, Telephony.Sms.DATE + " DESC")) {
            int scanned = 0;
            // At most 50 texts come back, from the newest 2000.
            while (cur != null && cur.moveToNext() && rows.size() < 50 && scanned++ < 2000) {
                String address = cur.getString(0) == null ? "" : cur.getString(0);
                if (names && !known.containsKey(address)) known.put(address, nameOf(c, address));
                String name = known.get(address);
                // The sender matches by number or by the contact's name.
                if (from != null && !address.toLowerCase(Locale.ROOT).contains(from)
                        && (name == null || !name.toLowerCase(Locale.ROOT).contains(from))) continue;
                String body = CodeMask.mask(codes, address, cur.getString(1) == null ? "" : cur.getString(1));
                if (search != null && !body.toLowerCase(Locale.ROOT).contains(search)) continue;
                Map<String, Object> row = Json.map("from", address);
                if (name != null) row.put("name", name);
                row.put("text", body);
                row.put("time", cur.getLong(2));
                row.put("read", cur.getInt(3) != 0);
                rows.add(row);
            }
        } catch (SecurityException e) {
            throw new OpError("denied", "Android did not allow reading texts.");
        } catch (RuntimeException e) {
            throw new OpError("failed", "The texts could not be read.");
        }
        return Json.map("messages", rows, "count", (long) rows.size());
    }

    // --- apps ---------------------------------------------------------

    /** The apps on the launcher, by name, or those whose name or package holds the
     *  search. */
    static Map<String, Object> apps(Context c, Map<String, Object> a) {
        String search = lower(Json.str(a, "search", null));
        PackageManager pm = c.getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // One row per package, even when it has several launcher entries.
        Map<String, String> apps = new LinkedHashMap<String, String>();
        for (ResolveInfo ri : found) {
            String pkg = ri.activityInfo.packageName;
            String label = String.valueOf(ri.loadLabel(pm));
            if (search != null && !label.toLowerCase(Locale.ROOT).contains(search)
                    && !pkg.toLowerCase(Locale.ROOT).contains(search)) continue;
            if (!apps.containsKey(pkg)) apps.put(pkg, label);
        }
        List<Map.Entry<String, String>> sorted = new ArrayList<Map.Entry<String, String>>(apps.entrySet());
        Collections.sort(sorted, (x, y) -> x.getValue().compareToIgnoreCase(y.getValue()));
        List<Object> rows = new ArrayList<Object>();
        for (Map.Entry<String, String> e : sorted) rows.add(Json.map("name", e.getValue(), "package", e.getKey()));
        return Json.map("apps", rows, "count", (long) rows.size());
    }

    /** Trimmed and lowercased; blank becomes null. */
    static String lower(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    // --- open ---------------------------------------------------------

    static Map<String, Object> open(Context c, Map<String, Object> a) throws OpError {
        String what = Json.str(a, "do", "");
        switch (what) {
            case "open_app": return openApp(c, a);
            case "open_url": return openUrl(c, a);
            case "call":     return call(c, a);
            case "share":    return share(c, a);
            default: throw new OpError("bad_args", "do must be open_app, open_url, call or share.");
        }
    }

    /** Opens an app for the person, by package or by its launcher label. */
    static Map<String, Object> openApp(Context c, Map<String, Object> a) throws OpError {
        // An explicit package wins. The launcher label is only searched when no
        // package is given.
        String pkg = Json.str(a, "package", null);
        if (pkg == null) pkg = findApp(c, Json.str(a, "name", null));
        // A null launch intent covers an unknown package, no label match, and an app
        // with no launcher activity. All three report "not_found".
        Intent launch = pkg == null ? null : c.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) throw new OpError("not_found", "No app like that is installed.");
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(launch);
        } catch (RuntimeException e) {
            throw new OpError("failed", "Android could not open that app.");
        }
        return Json.map("done", true, "package", pkg, "how", "intent");
    }

    /** Hands an address to whatever app owns that scheme, including the
     *  browser. Only web, mail, phone and messaging schemes are allowed. */
    static Map<String, Object> openUrl(Context c, Map<String, Object> a) throws OpError {
        String url = Json.str(a, "url", "");
        Uri u;
        // Uri.parse does little validation. The scheme check below is what actually
        // rejects addresses.
        try { u = Uri.parse(url); } catch (RuntimeException e) {
            throw new OpError("bad_args", "That is not a usable address.");
        }
        // The scheme is lowercased with Locale.ROOT, so "HTTPS:" passes and the
        // comparison does not depend on the device locale.
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("https") || scheme.equals("http") || scheme.equals("mailto")
                || scheme.equals("tel") || scheme.equals("sms") || scheme.equals("smsto")
                || scheme.equals("mms") || scheme.equals("mmsto"))) {
            throw new OpError("bad_args", "Only http, https, mailto, tel, sms or smsto addresses can be opened.");
        }
        // ACTION_VIEW leaves the choice of app to the system for the allowed scheme.
        Intent i = new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(i);
        } catch (RuntimeException e) {
            throw new OpError("failed", "No app could open that address.");
        }
        return Json.map("done", true, "url", url, "how", "intent");
    }

    // --- call ---------------------------------------------------------

    /** Places the number in the dialer for the user to press call on. We
     *  do not dial for them. */
    static Map<String, Object> call(Context c, Map<String, Object> a) throws OpError {
        Resolve r = resolve(c, a);
        if (r.error != null) {
            throw new OpError(r.matches.isEmpty() ? "not_found" : "ambiguous",
                    r.error + (r.matches.isEmpty() ? "" : " " + Texting.describeMatches(r.matches)));
        }
        // ACTION_DIAL only fills in the dialer. Unlike ACTION_CALL, it needs no call
        // permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + r.number))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            c.startActivity(intent);
        } catch (RuntimeException e) {
            throw new OpError("failed", "No phone app could open the dialer.");
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("dialer", true);
        out.put("to", r.number);
        if (r.chosen != null && r.chosen.name != null) out.put("name", r.chosen.name);
        return out;
    }

    // --- share --------------------------------------------------------

    /** Passes text to the system share sheet. */
    static Map<String, Object> share(Context c, Map<String, Object> a) throws OpError {
        String text = Json.str(a, "text", "");
        // Shared text is validated with the same flag as text_send.
        String problem = Texting.checkText(text, true);
        if (problem != null) throw new OpError("bad_args", problem);

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        String subject = Json.str(a, "subject", null);
        if (subject != null && !subject.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        send.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The flag is needed on the chooser too, because the chooser is the
            // activity actually started.
            Intent chooser = Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(chooser);
        } catch (RuntimeException e) {
            throw new OpError("failed", "No app could share that.");
        }
        return Json.map("shared_sheet", true, "chars", text.length());
    }

    // --- contacts -----------------------------------------------------

    /** The whole of name resolution, in one place so the tools cannot
     *  disagree about who a name means. */
    static Resolve resolve(Context c, Map<String, Object> a) {
        String to = Json.str(a, "to", null);
        String name = Json.str(a, "name", null);
        // Every tool passes "to" and "name" through here. The contact list is fetched
        // only as far as those arguments need.
        return Texting.resolve(to, name, contactsOrEmpty(c, to, name));
    }

    /** The address book, but only when this run actually needs it.
     *
     *  The whole book is read when a name is given or the recipient is
     *  not a valid number. A valid number is only named, and only when
     *  the Contacts grant is already held. */
    static List<Contact> contactsOrEmpty(Context c, String to, String name) {
        // Blank strings are treated like null, so "  " neither names anyone nor counts
        // as a number.
        boolean numeric = to != null && !to.trim().isEmpty() && Texting.validNumber(to);
        boolean named = name != null && !name.trim().isEmpty();
        // A name, or a "to" that is not a valid number, is a search and needs the
        // whole book.
        if (named || (to != null && !to.trim().isEmpty() && !numeric)) {
            // Without READ_CONTACTS the list is empty, and resolution proceeds as if
            // the book had no entries.
            if (!Access.has(c, Manifest.permission.READ_CONTACTS)) return Collections.emptyList();
            return loadBook(c);
        }
        // A valid number is looked up only to attach a name. Without the grant it is
        // used unnamed.
        if (Access.has(c, Manifest.permission.READ_CONTACTS) && Texting.validNumber(to)) {
            String known = nameOf(c, Texting.normalizeNumber(to));
            if (known != null) {
                List<Contact> one = new ArrayList<Contact>();
                // The number is stored normalized and with an empty type, so lookup
                // omits "type" for this entry.
                one.add(new Contact(known, Texting.normalizeNumber(to), ""));
                return one;
            }
        }
        return Collections.emptyList();
    }

    /** Reads the phone entries of the address book once, up to 5000
     *  rows, each with its name, number and type label. */
    static List<Contact> loadBook(Context c) {
        List<Contact> out = new ArrayList<Contact>();
        ContentResolver cr = c.getContentResolver();
        String[] cols = new String[] {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
        };
        try (Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                cols, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE")) {
            if (cur == null) return out;
            int rows = 0;
            // The 5000 cap counts rows read, including rows skipped for a blank
            // number, so fewer than 5000 contacts can come back.
            while (cur.moveToNext() && rows < 5000) {
                rows++;
                String name = cur.getString(0);
                String number = cur.getString(1);
                if (number == null || number.trim().isEmpty()) continue;
                int type = cur.getInt(2);
                String label = cur.getString(3);
                out.add(new Contact(name, number, typeLabel(type, label)));
            }
        } catch (RuntimeException ignored) {}
        // A query error ends the read. Rows gathered before it are still returned.
        return out;
    }

    /** The contact name stored for a number, or null when there is none. */
    static String nameOf(Context c, String number) {
        if (number == null) return null;
        // Uri.encode keeps characters such as '+' and '#' from breaking the path
        // segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        try (Cursor cur = c.getContentResolver().query(uri,
                new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            // When several contacts share the number, the first row's name is used.
            if (cur != null && cur.moveToFirst()) return cur.getString(0);
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Maps a phone type to the short label shown to callers. Any unlisted type gives
     * "".
     */
    static String typeLabel(int type, String custom) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "main";
            // A custom type with no label text falls back to "custom".
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: return (custom == null || custom.isEmpty()) ? "custom" : custom;
            default: return "";
        }
    }

    // --- helpers ------------------------------------------------------

    /** The SMS stack for the default SMS subscription on a multi-SIM
     *  phone, falling back to {@code getDefault()}. */
    static SmsManager sms(Context c) {
        // On API 31 and later the manager comes from the system service, bound to the
        // default SMS subscription when one is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager base = c.getSystemService(SmsManager.class);
            // This is INVALID_SUBSCRIPTION_ID when no default SMS SIM is chosen. In
            // that case the unbound manager is used.
            int sub = SubscriptionManager.getDefaultSmsSubscriptionId();
            SmsManager mgr = null;
            if (base != null && sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                try { mgr = base.createForSubscriptionId(sub); } catch (RuntimeException ignored) {}
            }
            if (mgr != null) return mgr;
            if (base != null) return base;
        }
        // This path is reached below API 31, or when no system SmsManager is
        // available.
        return SmsManager.getDefault();
    }

    /**
     * True only when the package manager can see the package.
     */
    static boolean hasApp(Context c, String pkg) {
        try { c.getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    /** Finds an installed launcher app by the label the person sees:
     *  an exact label first, then the first label that contains it. */
    static String findApp(Context c, String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String want = name.trim().toLowerCase(Locale.ROOT);
        PackageManager pm = c.getPackageManager();
        // Only activities with a launcher entry are searched, so any package found
        // here has a launch intent.
        List<ResolveInfo> found = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        String partial = null;
        for (ResolveInfo ri : found) {
            String label = String.valueOf(ri.loadLabel(pm)).toLowerCase(Locale.ROOT);
            // An exact label match returns at once, even after a partial match was
            // recorded.
            if (label.equals(want)) return ri.activityInfo.packageName;
            // The first substring match is kept, in whatever order the package manager
            // returned.
            if (partial == null && label.contains(want)) partial = ri.activityInfo.packageName;
        }
        return partial;
    }

    /** Whether the text would be hidden as a security code, on the same
     *  test the text tools use everywhere else. */
    static boolean looksLikeCode(String text) {
        // The marker string must match CodeMask's output exactly. The same literal is
        // compared in draft, so both must change together.
        return CodeMask.HIDDEN.equals(CodeMask.mask(false, "x", text));
    }

    /**
     * Example: a 130-char string becomes its first 120 chars plus "…", 121 chars in
     * total. Null becomes "".
     */
    static String clip(String s, int n) {
        if (s == null) return "";
        return s.length() <= n ? s : s.substring(0, n) + "…";
    }
}
