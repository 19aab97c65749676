package com.pelvilio.phone;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelCatalog;
import com.pelvilio.phone.core.Wire;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The Models screen: the catalog with each model's state, download, cancel, start, stop and
 * remove through ModelService, Wi-Fi only, adding a model from a Hugging Face repo, and a box to
 * chat with the running model above its server's last lines.
 */
public final class ModelsActivity extends Activity {

    private final Handler main = new Handler(Looper.getMainLooper());
    /** ModelService tells from any thread; the views are redrawn on the main thread. */
    private final Runnable onChange = () -> main.post(this::refresh);

    private Switch wifi;
    private TextView status, addLine, reply, log;
    private LinearLayout list;
    private EditText repo, prompt;
    private boolean updating;

    /** Fetches a page's text (Hugging Face's API answers JSON); anything but 200 throws. */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "PelviLio-Phone/" + Wire.APP_VERSION);
            int code = c.getResponseCode();
            // Hugging Face answers 401 for a repo that does not exist as well as for a gated one.
            if (code == 401 || code == 403 || code == 404) throw new IOException("That model page was not found.");
            if (code != 200) throw new IOException("Hugging Face answered " + code + ".");
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout col = SettingsActivity.page(this, "Local models");
        col.addView(SettingsActivity.text(this, "Models run on this phone only. Each file is checked by "
            + "SHA-256 before it is used; a model unused for 15 minutes stops.", 14, MainActivity.DIM));

        wifi = new Switch(this);
        wifi.setText("Download over Wi-Fi only");
        wifi.setTextColor(MainActivity.INK);
        wifi.setOnCheckedChangeListener((b, on) -> {
            if (!updating) ModelService.prefs(this).edit().putBoolean("wifi_only", on).apply();
        });
        col.addView(wifi);
        col.addView(status = SettingsActivity.text(this, "", 14, MainActivity.ACCENT));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list);

        col.addView(SettingsActivity.text(this, "Add a model", 18, MainActivity.INK));
        col.addView(repo = edit("owner/model on Hugging Face"));
        col.addView(SettingsActivity.button(this, "Add", v -> add(repo.getText().toString().trim())));
        col.addView(addLine = SettingsActivity.text(this, "", 14, MainActivity.DIM));

        col.addView(SettingsActivity.text(this, "Chat with the running model", 18, MainActivity.INK));
        col.addView(prompt = edit("Ask something"));
        col.addView(SettingsActivity.button(this, "Send", v -> chat(prompt.getText().toString().trim())));
        col.addView(reply = SettingsActivity.text(this, "", 15, MainActivity.INK));
        col.addView(log = SettingsActivity.text(this, "", 11, MainActivity.DIM));
        log.setTypeface(Typeface.MONOSPACE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ModelService.listen(onChange);
        refresh();
    }

    @Override
    protected void onPause() {
        ModelService.unlisten(onChange);
        super.onPause();
    }

    private void refresh() {
        updating = true;
        wifi.setChecked(ModelService.wifiOnly(this));
        updating = false;
        String error = ModelService.downloadError != null ? ModelService.downloadError : ModelService.runError;
        status.setText(error == null ? "" : error);
        list.removeAllViews();
        for (ModelCatalog.Entry e : ModelService.catalog(this)) list.addView(row(e));
        log.setText(ModelService.lastLog());
    }

    /** One model: its name, where it comes from, its state and what can be done now. */
    private LinearLayout row(ModelCatalog.Entry e) {
        File file = ModelService.fileFor(this, e);
        // As on the bridge, only a file of exactly the catalog size is on the phone.
        boolean onPhone = file.isFile() && file.length() == e.bytes;
        boolean loading = e.id.equals(ModelService.downloadingId);
        boolean running = e.id.equals(ModelService.runningId);
        String state = loading ? "Downloading " + ModelService.pct()
            : running ? ("ready".equals(ModelService.runPhase) ? "Running" : "Starting")
            : onPhone ? "On this phone" : "Not downloaded";
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(0, SettingsActivity.dp(this, 10), 0, SettingsActivity.dp(this, 10));
        box.addView(SettingsActivity.text(this, e.name, 16, MainActivity.INK));
        box.addView(SettingsActivity.text(this, e.repo + " · " + e.license + " · " + state, 13, MainActivity.DIM));
        LinearLayout actions = new LinearLayout(this);
        if (loading) actions.addView(action("Cancel", ModelService.ACT_CANCEL, null));
        else if (running) actions.addView(action("Stop", ModelService.ACT_STOP, null));
        else if (onPhone) actions.addView(action("Start", ModelService.ACT_START, e.id));
        else actions.addView(action("Download", ModelService.ACT_DOWNLOAD, e.id));
        if (file.exists() && !loading) actions.addView(SettingsActivity.button(this, "Remove", v -> remove(e)));
        box.addView(actions);
        return box;
    }

    private Button action(String label, String act, String id) {
        return SettingsActivity.button(this, label, v -> ModelService.send(this, act, id));
    }

    /** Deletes a model's file; a running model is stopped first so it lets go of the file. */
    private void remove(ModelCatalog.Entry e) {
        if (e.id.equals(ModelService.runningId)) {
            ModelService.stopServer();
            // Lets the service take its notification down.
            ModelService.send(this, ModelService.ACT_STOP, null);
        }
        File file = ModelService.fileFor(this, e);
        if (file.exists() && !file.delete()) status.setText("Could not remove it.");
        else refresh();
    }

    /** Looks the repo up on Hugging Face and adds its best file that fits a phone. */
    private void add(String name) {
        if (!ModelCatalog.validRepo(name)) {
            addLine.setText("Write it as owner/model.");
            return;
        }
        addLine.setText("Looking it up…");
        new Thread(() -> {
            String said;
            try {
                String sha = Json.str(Json.parseObject(get(ModelCatalog.modelInfoUrl(name))), "sha", "");
                if (!ModelCatalog.validRevision(sha)) throw new IllegalStateException("That model page was not found.");
                ModelCatalog.RepoFile file = ModelCatalog.pick(
                    ModelCatalog.parseTree(get(ModelCatalog.treeUrl(name, sha))), ModelService.MAX_MODEL_BYTES);
                if (file == null) throw new IllegalStateException("No model file on that page fits a phone (GGUF, under 4.5 GB).");
                ModelCatalog.Entry e = ModelCatalog.fromRepo(name, sha, file);
                if (!ModelCatalog.valid(e)) throw new IllegalStateException("That model file's name is not accepted.");
                ModelService.add(this, e);
                said = "Added " + e.name + ".";
            } catch (Exception ex) {
                said = ex.getMessage() == null ? "Could not add it." : ex.getMessage();
            }
            String shown = said;
            main.post(() -> addLine.setText(shown));
        }, "model-add").start();
    }

    /** Sends the prompt to the running model off the main thread. */
    private void chat(String text) {
        if (text.isEmpty()) return;
        reply.setText("…");
        new Thread(() -> {
            String said;
            try { said = ModelService.chat(text); }
            catch (Exception ex) { said = ex.getMessage() == null ? "The model did not answer." : ex.getMessage(); }
            String shown = said;
            main.post(() -> { reply.setText(shown); log.setText(ModelService.lastLog()); });
        }, "model-chat").start();
    }

    private EditText edit(String hint) {
        EditText t = new EditText(this);
        t.setHint(hint);
        t.setHintTextColor(MainActivity.DIM);
        t.setTextColor(MainActivity.INK);
        t.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return t;
    }
}
