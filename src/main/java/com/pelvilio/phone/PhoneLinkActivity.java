package com.pelvilio.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.LogBook;

import java.text.DateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The native Phone link screen: the link's status, pairing with a code, turning the link back on,
 * unlinking, the switches through SwitchFlow, and the log of what assistants asked.
 */
public final class PhoneLinkActivity extends Activity {
    private static final int INK = 0xFFC8DCEF;
    private static final int DIM = 0xFF5F7F9E;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** Store's listeners may fire off the main thread, so the redraw is posted. */
    private final Runnable onChange = () -> main.post(this::refresh);
    private final Map<String, Switch> switches = new LinkedHashMap<>();
    private SwitchFlow flow;
    private TextView status;
    private LinearLayout pairRow;
    private Button unlink, linkOn;
    private LinearLayout log;
    /** Set while refresh() moves the switches, so that is not taken for the owner's tap. */
    private boolean updating;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        flow = new SwitchFlow(this, onChange);
        SwitchFlow.Done done = (ok, msg) -> {
            if (!"cancelled".equals(msg)) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            refresh();
        };

        LinearLayout root = SettingsActivity.page(this, "Phone link");
        status = SettingsActivity.text(this, "", 14, DIM);
        root.addView(status);

        pairRow = new LinearLayout(this);
        pairRow.setOrientation(LinearLayout.VERTICAL);
        EditText code = new EditText(this);
        code.setHint("Code from the Console, like K7QM-2XRD");
        code.setHintTextColor(DIM);
        code.setTextColor(INK);
        code.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        pairRow.addView(code);
        Button link = new Button(this);
        link.setText("Link this phone");
        link.setOnClickListener(v -> flow.pair(code.getText().toString(), done));
        pairRow.addView(link);
        root.addView(pairRow);

        unlink = new Button(this);
        unlink.setText("Unlink");
        unlink.setOnClickListener(v -> flow.ask("Unlink this phone?",
                "Assistants can no longer reach it, and every switch turns off.", "Unlink",
                () -> flow.unlink(done), done));
        root.addView(unlink);
        // As the notification's "Phone link on" does.
        linkOn = SettingsActivity.button(this, "Phone link on", v -> {
            startForegroundService(new Intent(this, LinkService.class).setAction(LinkService.LINK_ON));
            refresh();
        });
        root.addView(linkOn);

        root.addView(SettingsActivity.text(this, "What assistants may do", 18, INK));
        for (String id : Abilities.ALL) {
            Switch sw = new Switch(this);
            sw.setText(Abilities.label(id));
            sw.setTextColor(INK);
            sw.setPadding(0, SettingsActivity.dp(this, 10), 0, SettingsActivity.dp(this, 10));
            sw.setOnCheckedChangeListener((v, checked) -> {
                if (!updating) flow.set(id, checked, done);
            });
            switches.put(id, sw);
            root.addView(sw);
        }
        root.addView(SettingsActivity.text(this, "What assistants asked", 18, INK));
        log = new LinearLayout(this);
        log.setOrientation(LinearLayout.VERTICAL);
        root.addView(log);
    }

    @Override protected void onResume() {
        super.onResume();
        Store.listen(onChange);
        refresh();
    }

    @Override protected void onPause() {
        Store.unlisten(onChange);
        super.onPause();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        flow.onPermissionsResult(req, perms, results);
        refresh();
    }

    private void refresh() {
        if (isDestroyed()) return;
        boolean linked = Store.linked(this);
        String account = Store.account(this);
        String line = !linked ? "Not linked. Link with the code the Console shows."
                : (account.isEmpty() ? "Linked." : "Linked to " + account + ".")
                  + (Store.linkOff(this) ? " Phone link is off." : "");
        if (linked && !Store.status.isEmpty() && !line.contains(Store.status)) line += " " + Store.status;
        status.setText(line);
        pairRow.setVisibility(linked ? View.GONE : View.VISIBLE);
        unlink.setVisibility(linked ? View.VISIBLE : View.GONE);
        linkOn.setVisibility(linked && Store.linkOff(this) ? View.VISIBLE : View.GONE);
        updating = true;
        for (Map.Entry<String, Switch> e : switches.entrySet()) {
            e.getValue().setChecked(Access.on(this, e.getKey()));
            e.getValue().setEnabled(linked);
        }
        updating = false;
        log.removeAllViews();
        long now = System.currentTimeMillis();
        for (LogBook.Entry e : Store.log(this).newestFirst()) {
            String row = DateUtils.formatSameDayTime(e.timeMs, now, DateFormat.SHORT, DateFormat.SHORT)
                    + " \u00b7 " + e.what + (e.bytes > 0 ? " \u00b7 " + LogBook.size(e.bytes) : "")
                    + (e.refused != null ? " \u00b7 refused: " + e.refused : "");
            log.addView(SettingsActivity.text(this, row, 14, DIM));
        }
    }
}
