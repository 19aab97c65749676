/*
 * Builds a scrollable voice settings screen entirely in code: four switches, status lines, a voice
 * download and preview row, and an editable wake word table. Switch changes and Train taps go to
 * HubBridge as named methods, and each reply is posted to the main looper, where a trained
 * threshold is applied and the screen is redrawn. Adding or removing a word rebuilds the whole
 * entry list from VoiceHub's table, then normalizes and saves it through sync. While the screen is
 * resumed, one shared Runnable is registered with HubService and ModelService so that their
 * changes also trigger refresh.
 */
package com.pelvilio.phone;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilio.phone.core.Hub;
import com.pelvilio.phone.core.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The voice settings screen: wake word switches, the local voice, and the wake word table.
 */
public final class VoiceActivity extends Activity {
  private static final int INK = 0xFFC8DCEF;
  private static final int DIM = 0xFF5F7F9E;
  private static final int BG = 0xFF04070E;
  private static final int LINE = 0xFF14293B;
  private static final int ACCENT = 0xFF5AC8FA;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Posts refresh to the main looper so that callers on any thread can use it. This one instance
   * is added in onResume and removed in onPause, so a fresh lambda there would not match it on
   * removal.
   */
  private final Runnable onChange = () -> main.post(this::refresh);

  private LinearLayout list;
  private Switch on;
  private Switch dot;
  private Switch screenOff;
  private Switch test;
  private TextView statusLine;
  private TextView hitLine;
  private TextView voiceLine;
  /**
   * Set only while refresh writes switch states, so the change listeners skip their hub calls and
   * a redraw never sends settings back to the hub.
   */
  private boolean updating;
  private HubBridge hub;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // SwitchFlow gets its own callback that also redraws on the main looper.
    hub = new HubBridge(this, new SwitchFlow(this, () -> main.post(this::refresh)));
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);

    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(BG);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(28), dp(20), dp(36));
    scroll.addView(root);

    root.addView(text("Voice", 24, INK));
    root.addView(text("Say an assistant's name and it answers. Heard on this phone only.", 14, DIM));

    on = sw("Listen for wake words");
    // The same pattern holds for all four switches: a user toggle sends one hub method with {"on":
    // checked}, and the reply path redraws from the real state.
    on.setOnCheckedChangeListener((b, checked) -> {
      if (!updating) call("hub.enable", Json.map("on", checked));
    });
    root.addView(on);

    dot = sw("Say Dot for ChatGPT");
    dot.setOnCheckedChangeListener((b, checked) -> {
      if (!updating) call("hub.dot", Json.map("on", checked));
    });
    root.addView(dot);

    screenOff = sw("Listen with the screen off");
    screenOff.setOnCheckedChangeListener((b, checked) -> {
      if (!updating) call("hub.screen_off", Json.map("on", checked));
    });
    root.addView(screenOff);

    test = sw("Test (shows hits, opens no call)");
    test.setOnCheckedChangeListener((b, checked) -> {
      if (!updating) call("hub.test", Json.map("on", checked));
    });
    root.addView(test);

    statusLine = text("", 13, DIM);
    root.addView(statusLine);
    hitLine = text("", 18, ACCENT);
    root.addView(hitLine);
    voiceLine = text("", 14, INK);
    root.addView(voiceLine);

    LinearLayout voiceRow = new LinearLayout(this);
    Button getVoice = button("Download the voice");
    getVoice.setOnClickListener(v -> ModelService.send(this, "voice", null));
    Button preview = button("Preview");
    preview.setOnClickListener(v -> {
      List<String> said = new ArrayList<>();
      said.add("Hello, this is how your assistant sounds on this phone.");
      // If ok is true with a non-null error, the error text is shown as it is; if ok is false, the
      // text is prefixed with "Voice: ".
      LocalVoice.speak(this, null, said, (ok, error) -> main.post(() -> {
        if (!ok || error != null) {
          Toast.makeText(this, ok ? error : "Voice: " + error, Toast.LENGTH_LONG).show();
        }
      }));
    });
    voiceRow.addView(getVoice);
    voiceRow.addView(preview);
    root.addView(voiceRow);

    root.addView(text("Wake words", 18, INK));
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    root.addView(list);

    root.addView(text("Add a word", 18, INK));
    EditText word = edit("Word, like Opus");
    EditText thread = edit("Thread id (thr_...), or empty for the last thread");
    root.addView(word);
    root.addView(thread);
    Button add = button("Add");
    // Both fields are trimmed, so spaces alone count as empty, and an empty thread becomes a null
    // threadId in addWord.
    add.setOnClickListener(v -> addWord(word.getText().toString().trim(),
        thread.getText().toString().trim()));
    root.addView(add);

    setContentView(scroll);
  }

  @Override
  protected void onResume() {
    super.onResume();
    HubService.LISTENERS.add(onChange);
    ModelService.listen(onChange);
    // Redraws at once because listener events that arrived while paused were not seen.
    refresh();
  }

  @Override
  protected void onPause() {
    HubService.LISTENERS.remove(onChange);
    ModelService.unlisten(onChange);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(
      int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Redraws after any permission answer so the switches and status show the state that follows
    // it.
    refresh();
  }

  private void call(String method, Map<String, Object> params) {
    hub.handle(method, params, new HubBridge.Reply() {
      @Override public void ok(Object value) {
        main.post(() -> {
          // An ok reply counts as a training result only when it is a map with a "threshold" key.
          if (value instanceof Map && ((Map<?, ?>) value).containsKey("threshold")) {
            trained((Map<?, ?>) value);
          }
          refresh();
        });
      }

      @Override public void fail(String code, String message) {
        main.post(() -> {
          // A "cancelled" failure gets no toast but still redraws, so a switch the user flipped
          // falls back to the hub's actual state.
          if (!"cancelled".equals(message)) {
            Toast.makeText(VoiceActivity.this, message, Toast.LENGTH_LONG).show();
          }
          refresh();
        });
      }
    });
  }

  /** A freshly trained threshold goes into the live table at once. */
  private void trained(Map<?, ?> result) {
    // Only a result whose "ok" is exactly Boolean.TRUE is applied; the id is compared as text, so
    // a missing id becomes "null".
    if (!Boolean.TRUE.equals(result.get("ok"))) return;
    String id = String.valueOf(result.get("id"));
    double threshold = ((Number) result.get("threshold")).doubleValue();
    Hub.Settings current = VoiceHub.table(this);
    List<Object> entries = new ArrayList<>();
    for (Hub.Entry entry : current.entries) {
      Map<String, Object> m = entry.toMap();
      // Every entry is copied in its original order, and only those with a matching id take the
      // new threshold.
      if (entry.id.equals(id)) m.put("threshold", threshold);
      entries.add(m);
    }
    sync(current.enabled, entries);
  }

  private void sync(boolean enabled, List<Object> entries) {
    // The list is always wrapped as version 1 with the current enabled flag and normalized before
    // it is saved.
    Hub.Settings next = Hub.normalize(Json.map(
        "version", 1L, "enabled", enabled, "entries", entries));
    VoiceHub.saveTable(this, next);
    // The revision is bumped after the save. "start" is sent only when the table is enabled and
    // the service is already listening, so a stopped listener stays stopped.
    HubService.configRevision.incrementAndGet();
    if (next.enabled && HubService.listening) HubService.send(this, "start");
    refresh();
  }

  private void addWord(String phrase, String thread) {
    // Rejects an empty phrase with a short toast and leaves the table unchanged.
    if (phrase.isEmpty()) {
      Toast.makeText(this, "Type a word first.", Toast.LENGTH_SHORT).show();
      return;
    }
    Hub.Settings current = VoiceHub.table(this);
    List<Object> entries = new ArrayList<>();
    for (Hub.Entry entry : current.entries) entries.add(entry.toMap());
    // The new entry goes after all existing ones, with route "local", threshold 0.15, boost 1.5
    // and enabled set; its id comes from Hub.slugFor(phrase).
    entries.add(Json.map(
        "id", Hub.slugFor(phrase),
        "phrase", phrase,
        "label", phrase,
        "threadId", thread.isEmpty() ? null : thread,
        "route", "local",
        "threshold", 0.15,
        "boost", 1.5,
        "enabled", true));
    sync(current.enabled, entries);
  }

  private void remove(String id) {
    Hub.Settings current = VoiceHub.table(this);
    List<Object> entries = new ArrayList<>();
    for (Hub.Entry entry : current.entries) {
      // Drops every entry whose id matches and keeps the rest in order.
      if (!entry.id.equals(id)) entries.add(entry.toMap());
    }
    sync(current.enabled, entries);
  }

  private void refresh() {
    Map state = VoiceHub.state(this);
    updating = true;
    on.setChecked(Json.bool(state, "enabled", false));
    dot.setVisibility(VoiceHub.dotAvailable(this) ? View.VISIBLE : View.GONE);
    boolean dotConflict = Json.bool(state, "dot_conflict", false);
    dot.setEnabled(!dotConflict);
    // When Dot conflicts, the switch is disabled and shown unchecked whatever the stored setting
    // is, and its label asks the user to free a slot.
    dot.setChecked(!dotConflict && VoiceHub.dotEnabled(this));
    dot.setText(dotConflict ? "Free a wake word slot and reserve Dot for ChatGPT"
        : "Say Dot for ChatGPT");
    screenOff.setChecked(Json.bool(state, "screen_off", false));
    test.setChecked(HubService.testMode);
    updating = false;

    // A live counter line from HubService's static fields, rebuilt on each refresh.
    statusLine.setText((HubService.listening ? "Listening. " : "Not listening. ")
        + Json.str(state, "status", "") + "\nframes " + HubService.frames
        + " · speech " + HubService.speechFrames + " · to spotter " + HubService.fedFrames
        + " · level " + HubService.peak + " · hits " + HubService.HITS);

    // last_hit is "<phrase>@<epoch millis>"
    String hit = Json.str(state, "last_hit", "");
    if (!hit.isEmpty()) {
      // lastIndexOf splits at the final '@', so a phrase containing '@' still parses. For example,
      // "Opus@5000" read at 12000 ms shows "Opus (7 s ago)". A timestamp in the future is clamped
      // to 0 s. When last_hit is empty, hitLine keeps its previous text.
      int at = hit.lastIndexOf('@');
      long time = Long.parseLong(hit.substring(at + 1));
      long seconds = Math.max(0, (System.currentTimeMillis() - time) / 1000);
      hitLine.setText("Heard: " + hit.substring(0, at) + "  (" + seconds + " s ago)"
          + "  hits " + HubService.HITS);
    }

    // The percentage uses integer division, so done 50 of total 200 shows 25%; a total of 0 shows
    // 0% instead of dividing by zero.
    boolean fetching = "kokoro-voice".equals(ModelService.downloadingId);
    voiceLine.setText(LocalVoice.ready(this)
        ? "Voice on this phone: ready (" + LocalVoice.voiceFor(this, null).voice + ")"
        : (fetching
            ? "Downloading the voice: "
                + (ModelService.total > 0
                    ? (100 * ModelService.done / ModelService.total) : 0) + "%"
            : "Voice on this phone: not downloaded (about 173 MB)"
                + (ModelService.voiceError(this) == null ? ""
                    : "\nLast try: " + ModelService.voiceError(this))));

    // Rows are rebuilt from the saved table on every refresh. Each Train and Remove listener
    // captures its own entry.
    list.removeAllViews();
    Hub.Settings current = VoiceHub.table(this);
    for (Hub.Entry entry : current.entries) {
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(8), 0, dp(8));

      // A "dot" route is labelled as Dot in ChatGPT; otherwise a null threadId reads as the last
      // thread.
      String where = "dot".equals(entry.route) ? "Dot in ChatGPT"
          : (entry.threadId == null ? "the last thread" : entry.threadId);
      TextView name = text(entry.phrase + "\n" + where
          + " · threshold " + entry.threshold, 14, INK);
      // Zero width with weight 1 lets the name take all space left over after the two buttons.
      row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

      Button train = button("Train");
      // Training sends the entry's id, phrase and boost. The threshold comes back through call and
      // trained.
      train.setOnClickListener(v -> call("hub.train",
          Json.map("id", entry.id, "phrase", entry.phrase, "boost", entry.boost)));
      row.addView(train);

      Button drop = button("Remove");
      drop.setOnClickListener(v -> remove(entry.id));
      row.addView(drop);
      list.addView(row);
    }
  }

  private int dp(float value) {
    // Converts density-independent pixels to whole device pixels, rounding to the nearest one.
    return Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  private TextView text(String value, float size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    view.setTextColor(color);
    view.setPadding(0, dp(6), 0, dp(6));
    return view;
  }

  private Switch sw(String label) {
    Switch view = new Switch(this);
    view.setText(label);
    view.setTextColor(INK);
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    view.setPadding(0, dp(10), 0, dp(10));
    return view;
  }

  private EditText edit(String hint) {
    EditText view = new EditText(this);
    view.setHint(hint);
    view.setHintTextColor(DIM);
    view.setTextColor(INK);
    view.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    return view;
  }

  private Button button(String label) {
    Button view = new Button(this);
    view.setText(label);
    view.setAllCaps(false);
    view.setTextColor(INK);
    // Buttons get a rounded outline drawn in LINE instead of the platform background.
    GradientDrawable shape = new GradientDrawable();
    shape.setCornerRadius(dp(10));
    shape.setStroke(dp(1), LINE);
    view.setBackground(shape);
    return view;
  }
}
