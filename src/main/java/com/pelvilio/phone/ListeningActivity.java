package com.pelvilio.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilio.phone.core.VoiceSession;

import java.text.DateFormat;
import java.util.Date;

/**
 * The Listening Mode screen: the disclosure, the on/off switch, the speech model and the
 * listener's status.
 */
public final class ListeningActivity extends Activity {
  private static final int INK = 0xFFC8DCEF;
  private static final int DIM = 0xFF5F7F9E;
  private static final int LINE = 0xFF14293B;
  private static final int ACCENT = 0xFF5AC8FA;
  private static final int REQ_MIC = 44;
  /** The id ModelService downloads the speech model under. */
  private static final String MODEL_ID = "ambient-asr-zipformer-en-20m";

  private final Handler main = new Handler(Looper.getMainLooper());
  /** Listeners may run off the main thread. */
  private final Runnable onChange = () -> main.post(this::refresh);

  private TextView consentLine;
  private Switch on;
  private TextView modelLine;
  private Button download;
  private TextView statusLine;
  private boolean updating;

  /** Brings the hub listener back when wake words or Listening Mode are on, unless a voice
   *  page holds or is about to take the mic, or the listener already runs (a start would
   *  lift its pause). */
  static void resumeListener(Context c) {
    boolean wanted = VoiceHub.table(c).enabled || AmbientTap.ready(c);
    if (VoiceSession.canResumeWake(wanted, VoiceHub.voice.pageClaimed(),
        VoiceHub.voice.parkedIntents() > 0, HubService.isOn())) {
      HubService.send(c, HubService.ACT_START);
    }
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = SettingsActivity.page(this, "Listening Mode");
    root.addView(SettingsActivity.text(this, "Say an assistant's name, then your request. Only that command goes to it, "
        + "and the answer is read out loud. Speech is written down on this phone.", 14, DIM));

    consentLine = SettingsActivity.text(this, "", 13, DIM);
    root.addView(consentLine);
    Button read = SettingsActivity.button(this, "What Listening Mode does", null);
    read.setOnClickListener(v -> startActivity(new Intent(this, AmbientConsentActivity.class)));
    root.addView(read);

    on = new Switch(this);
    on.setText("Listening Mode");
    on.setTextColor(INK);
    on.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    on.setPadding(0, SettingsActivity.dp(this, 10), 0, SettingsActivity.dp(this, 10));
    on.setOnCheckedChangeListener((b, checked) -> {
      if (!updating) turn(checked);
    });
    root.addView(on);

    modelLine = SettingsActivity.text(this, "", 14, INK);
    root.addView(modelLine);
    download = SettingsActivity.button(this, "Download the speech model", null);
    download.setOnClickListener(v -> {
      ModelService.send(this, ModelService.ACT_AMBIENT_ASR, null);
      refresh();
    });
    root.addView(download);

    statusLine = SettingsActivity.text(this, "", 13, ACCENT);
    root.addView(statusLine);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Also picks up an accept made on the disclosure screen.
    HubService.LISTENERS.add(onChange);
    ModelService.listen(onChange);
    refresh();
  }

  @Override
  protected void onPause() {
    HubService.LISTENERS.remove(onChange);
    ModelService.unlisten(onChange);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    if (code == REQ_MIC && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
      resumeListener(this);
    }
    refresh();
  }

  private static boolean accepted(Context c) {
    return AmbientTap.prefs(c).getInt("accepted_disclosure", 0) == 1;
  }

  private void turn(boolean wantOn) {
    // Nothing is switched on before the disclosure is accepted: it opens instead.
    if (wantOn && !accepted(this)) {
      startActivity(new Intent(this, AmbientConsentActivity.class));
      refresh();
      return;
    }
    AmbientTap.setOn(this, wantOn);
    if (!wantOn) {
      // Frees the speech model's memory.
      AmbientAsr.release();
    } else if (Access.has(this, Manifest.permission.RECORD_AUDIO)) {
      resumeListener(this);
    } else {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }
    refresh();
  }

  private void refresh() {
    long at = AmbientTap.prefs(this).getLong("accepted_at", 0);
    consentLine.setText(accepted(this)
        ? "Disclosure accepted " + DateFormat.getDateInstance().format(new Date(at)) + "."
        : "Read and accept the disclosure to turn Listening Mode on.");
    updating = true;
    on.setChecked(AmbientTap.ready(this));
    updating = false;

    boolean ready = AmbientAsr.ready(this);
    String error = ModelService.ambientAsrError(this);
    modelLine.setText(ready ? "Speech model: on this phone."
        : MODEL_ID.equals(ModelService.downloadingId)
            ? "Downloading the speech model: " + ModelService.pct()
            : "Speech model: not downloaded. Names are heard, but no command is written down "
                + "until it is." + (error == null ? "" : "\nLast try: " + error));
    download.setEnabled(!ready && ModelService.downloadingId == null);

    statusLine.setText((HubService.listening ? "Listening. " : "Not listening. ")
        + (HubService.status == null ? "" : HubService.status)
        + (VoiceHub.table(this).enabled ? "" : "\nWake words are off, so no name is heard."));
  }
}
