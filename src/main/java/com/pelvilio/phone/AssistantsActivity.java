/*
 * Builds, in code, a settings screen that lists each assistant's wake word from AssistantsStore,
 * with a naming-mode choice, an on/off switch, rename and training. While resumed, a two-second
 * tick calls redraw. redraw rebuilds the rows only when a signature of mode, phrases and
 * on/trained flags changes, and skips the list while a training dialog is open. Training runs on
 * its own thread: it pauses HubService if it was listening, records three takes and eight seconds
 * of room sound through VoiceHub, and tunes a threshold with WakeWords. It saves the result only
 * if tuning succeeds and the dialog was not dismissed, then resumes listening.
 */
package com.pelvilio.phone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelvilio.phone.core.Assistants;
import com.pelvilio.phone.core.WakeWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every wake word the phone answers: how names are built, whether each bot listens to its wake
 * word, renaming, and training a word.
 */
public class AssistantsActivity extends Activity {

  /**
   * train requests the microphone with this code and returns, so no training starts from that tap.
   */
  private static final int REQ_MIC = 43;

  /**
   * Main-thread handler used for the tick and for posting text updates from the training thread.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  private LinearLayout list;
  private RadioGroup modes;
  private TextView head;
  private TextView voice;
  // Training suspends the live list; otherwise the tick below rebuilds the rows the user is
  // looking at, out from under their finger.
  private boolean training;

  /** What was last drawn, so the poll does not rebuild an unchanged screen and eat a tap. */
  private String drawn = "";

  /**
   * Re-posts itself every two seconds; onPause removes it and onResume starts it again, so only
   * one chain runs at a time.
   */
  private final Runnable tick = new Runnable() {
    @Override public void run() {
      redraw(false);
      main.postDelayed(this, 2000);
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ScrollView scroll = new ScrollView(this);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(20);
    col.setPadding(pad, pad, pad, pad);
    scroll.addView(col);

    col.addView(text("Assistants and wake words", 22));
    col.addView(
        text(
            "Say a name, then your request. The phone sends it to that bot and reads the answer out "
                + "loud. Only top-level bots are listed; sub-agents never get a name or a number. "
                + "Numbers follow the project list, so moving a bot renumbers it.",
            14));

    col.addView(text("How wake words are named", 16));
    modes = new RadioGroup(this);
    RadioButton byName = new RadioButton(this);
    byName.setId(View.generateViewId());
    byName.setText("Bot or thread name (Gbot 1, Neon Lead 1)");
    RadioButton byModel = new RadioButton(this);
    byModel.setId(View.generateViewId());
    byModel.setText("Model name + number (Opus 1, Opus 2, Neon 1)");
    modes.addView(byName);
    modes.addView(byModel);
    // Any mode other than "model" shows as names.
    modes.check("model".equals(AssistantsStore.mode(this)) ? byModel.getId() : byName.getId());
    modes.setOnCheckedChangeListener(
        (g, id) -> {
          AssistantsStore.setMode(this, id == byModel.getId() ? "model" : "name");
          redraw(true);
        });
    col.addView(modes);
    col.addView(
        text(
            "Custom name: tap Rename on any bot. A custom name is that bot's wake word and can be "
                + "trained.",
            13));

    col.addView(voice = text("", 13));
    Button voiceBtn = new Button(this);
    voiceBtn.setText("Download the on-phone voice now (about 173 MB, Wi-Fi)");
    voiceBtn.setOnClickListener(
        v -> {
          // Asks ModelService to start the voice download; the forced redraw refreshes the voice
          // state line.
          ModelService.send(this, "voice", null);
          redraw(true);
        });
    col.addView(voiceBtn);

    col.addView(head = text("", 13));
    list = new LinearLayout(this);
    list.setOrientation(LinearLayout.VERTICAL);
    col.addView(list);

    setContentView(scroll);
  }

  @Override protected void onResume() {
    super.onResume();
    Speaker.ensureVoice(this);
    ListeningActivity.resumeListener(this);
    redraw(true);
    main.postDelayed(tick, 2000);
  }

  @Override protected void onPause() {
    main.removeCallbacks(tick);
    super.onPause();
  }

  private void redraw(boolean force) {
    // The voice line refreshes on every tick, even while training stops the list from being
    // rebuilt.
    voice.setText("Voice for replies: " + Speaker.voiceState(this));
    if (training) return;

    List<Assistants.Named> assistants = AssistantsStore.named(this);
    Set<String> off = AssistantsStore.off(this);
    Map<String, Assistants.Trained> trained = AssistantsStore.trained(this);

    // Only redraw when something the user can see has changed, so a tap on an already-rebuilt
    // row still lands on a row.
    StringBuilder sig = new StringBuilder(AssistantsStore.mode(this));
    for (Assistants.Named a : assistants) {
      sig.append('|').append(a.bot.key()).append('=').append(a.phrase)
          .append(off.contains(a.bot.key()))
          .append(trained.containsKey(a.bot.key()));
    }
    // Unforced ticks stop here when nothing visible changed, so rows under the user's finger are
    // not replaced.
    if (!force && sig.toString().equals(drawn)) return;
    drawn = sig.toString();

    head.setText(
        AssistantsStore.active(this)
            ? assistants.size() + " assistants, in project-list order."
            : "No assistants list from the Console yet. Using the Console's wake words until it "
                + "arrives.");

    // Rows are rebuilt from scratch; none are reused.
    list.removeAllViews();
    for (Assistants.Named a : assistants) {
      list.addView(row(a, !off.contains(a.bot.key()), trained.get(a.bot.key())));
    }
  }

  private View row(Assistants.Named a, boolean on, Assistants.Trained own) {
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(0, dp(12), 0, dp(12));

    String how = "custom".equals(a.how) ? "  (custom)" : "";
    box.addView(text("“" + a.phrase + "”" + how, 18));
    box.addView(text(Assistants.routeLabel(a), 13));
    box.addView(text(Assistants.voiceLabel(a), 13));

    // Training counts only when its stored phrase has the same spoken form as the current phrase,
    // so a rename or a renumbering shows the bot as untrained.
    boolean ready = own != null && WakeWords.spokenForm(own.phrase).equals(WakeWords.spokenForm(a.phrase));
    box.addView(
        text(ready ? "Trained (threshold " + own.threshold + ")" : "Not trained (default setting)", 13));

    Switch wake = new Switch(this);
    wake.setText("Wake word on");
    wake.setChecked(on);
    // The switch writes straight to the store without redrawing; the next tick sees the changed
    // flag in the signature.
    wake.setOnCheckedChangeListener((b, checked) -> AssistantsStore.setOn(this, a.bot.key(), checked));
    box.addView(wake);

    LinearLayout actions = new LinearLayout(this);
    actions.addView(button("Rename", v -> rename(a)));
    actions.addView(button("Train", v -> train(a)));
    if (ready) {
      actions.addView(
          button(
              "Remove training",
              v -> {
                // A null phrase with zero values clears the bot's training.
                AssistantsStore.setTrained(this, a.bot.key(), null, 0, 0);
                redraw(true);
              }));
    }
    box.addView(actions);
    return box;
  }

  private void rename(Assistants.Named a) {
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    Map<String, String> custom = AssistantsStore.custom(this);
    // Prefills the custom name if one is stored, otherwise the current automatic phrase.
    String current = custom.containsKey(a.bot.key())
        ? custom.get(a.bot.key())
        : a.phrase;
    input.setText(current);

    new AlertDialog.Builder(this)
        .setTitle("Wake word for this bot")
        .setMessage("Type a custom name, or clear it to go back to the automatic name.")
        .setView(input)
        .setPositiveButton(
            "Save",
            (d, w) -> {
              // The text is stored as typed, and the forced redraw shows the new phrase at once.
              AssistantsStore.setCustom(this, a.bot.key(), input.getText().toString());
              redraw(true);
            })
        .setNegativeButton("Cancel", null)
        .show();
  }

  // ── Training ────────────────────────────────────────────────────────────────────

  /**
   * Record three takes of this word, record a room sound, and keep a threshold that catches all
   * three without waking up to that sound. It refuses to keep it otherwise.
   *
   * <p>If the hub service is listening, it is paused while this screen records and resumed
   * afterwards.
   */
  private void train(Assistants.Named a) {
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, REQ_MIC);
      return;
    }

    TextView msg = text("Get ready to say “" + a.phrase + "” three times.", 18);
    msg.setPadding(dp(16), dp(12), dp(16), dp(8));
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("Train “" + a.phrase + "”")
            .setView(msg)
            .setCancelable(false)
            .setNegativeButton("Cancel", null)
            .create();
    // Set by the dismiss listener on the main thread and read by the worker between takes and
    // before saving.
    boolean[] cancelled = {false};
    // Cancel and Done both land here. The worker sees cancelled between takes and before saving,
    // so a take already recording still runs to its end.
    dialog.setOnDismissListener(
        d -> {
          cancelled[0] = true;
          training = false;
          redraw(true);
        });
    // Set before showing so redraw leaves the list alone until the dialog is dismissed.
    training = true;
    dialog.show();

    // Read once, so listening is resumed at the end only if this screen paused it.
    boolean wasListening = HubService.listening;
    if (wasListening) HubService.send(this, "pause", "train");
    String id = a.id;
    String phrase = a.phrase;
    String key = a.bot.key();

    new Thread(
            () -> {
              try {
                // Waits 900 ms after pausing the hub, or 300 ms otherwise, before the first take.
                Thread.sleep(wasListening ? 900 : 300);
                List<float[]> takes = new ArrayList<>();
                // Stops between takes once cancelled, so fewer than three takes may be collected.
                for (int i = 1; i <= 3 && !cancelled[0]; i++) {
                  final int n = i;
                  main.post(() -> msg.setText("Say “" + phrase + "” now  (" + n + " of 3)"));
                  takes.add(VoiceHub.record(2.6));
                  main.post(() -> msg.setText("Got it."));
                  Thread.sleep(500);
                }
                if (cancelled[0]) return;
                main.post(
                    () -> msg.setText("Now stay quiet for 8 seconds (a TV or music on is fine)."));
                float[] room = VoiceHub.record(8.0);

                main.post(() -> msg.setText("Checking..."));

                // The room sound, cut into pieces, measures false triggers; hit counts are cached
                // per threshold.
                List<float[]> pieces = VoiceHub.pieces(room);
                // Both caches are keyed by threshold, so tuneThreshold trying the same value twice
                // runs VoiceHub.hits once for the takes and once for the room pieces.
                Map<Double, Integer> cachedHits = new HashMap<>();
                Map<Double, Integer> cachedPieces = new HashMap<>();
                // Tuning gets the take count and two functions mapping a threshold to hits on the
                // takes and to false triggers in the room pieces; the sensitivity is fixed at 1.5
                // and stored alongside the threshold.
                WakeWords.Tuned tuned =
                    WakeWords.tuneThreshold(
                        takes.size(),
                        t -> cachedHits.computeIfAbsent(t, x -> hits(id, phrase, 1.5, x, takes)),
                        t -> cachedPieces.computeIfAbsent(t, x -> hits(id, phrase, 1.5, x, pieces)));

                // Dismissing the dialog during the check still lets tuning finish, but it blocks
                // the save.
                if (tuned.ok && !cancelled[0]) AssistantsStore.setTrained(this, key, phrase, tuned.threshold, 1.5);

                // A successful result is reported as saved; otherwise fewer than three hits blames
                // missed takes, and three hits blames false triggers from the room sound.
                String result =
                    tuned.ok
                        ? "Saved. Caught " + tuned.hits + " of 3, no false triggers in the room sound."
                        : tuned.hits < 3
                            ? "Caught only " + tuned.hits + " of 3. Not saved; try again closer to the "
                                + "phone, or rename it to a longer word."
                            : "Caught 3 of 3, but the room sound triggered it "
                                + tuned.falseTriggers
                                + " time(s). Not saved; try a longer name.";
                main.post(
                    () -> {
                      msg.setText(result);
                      // The Cancel button becomes Done; tapping it dismisses the dialog, and the
                      // dismiss listener ends training mode.
                      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Done");
                    });
              } catch (Throwable t) {
                main.post(
                    () -> {
                      msg.setText("Training failed: " + t.getClass().getSimpleName());
                      dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("Done");
                    });
              } finally {
                // Runs after success, failure or cancel, so a paused hub is always resumed.
                if (wasListening) HubService.send(this, "resume");
              }
            },
            "assistant-train")
        .start();
  }

  /**
   * A failure counts as zero hits: a miss on the takes and no false trigger on the room pieces.
   */
  private int hits(
      String id, String phrase, double sensitivity, double threshold, List<float[]> clips) {
    try {
      return VoiceHub.hits(this, id, phrase, sensitivity, threshold, clips);
    } catch (Exception e) {
      return 0;
    }
  }

  // ── Widgets ─────────────────────────────────────────────────────────────────────

  private Button button(String label, View.OnClickListener onClick) {
    Button b = new Button(this);
    b.setText(label);
    b.setOnClickListener(onClick);
    return b;
  }

  private TextView text(String s, float sizeSp) {
    TextView t = new TextView(this);
    t.setText(s);
    t.setTextSize(sizeSp);
    t.setPadding(0, dp(4), 0, dp(4));
    return t;
  }

  /**
   * Truncates toward zero: 20 dp at density 2.625 is 52.5, giving 52 px.
   */
  private int dp(int v) {
    return (int) (v * getResources().getDisplayMetrics().density);
  }
}
