/*
 * Shows a bottom sheet over a tinted scrim that runs one voice turn at a time. It takes a spoken
 * or typed query, sends it to a remote assistant through Wire, and polls that turn for replies on
 * a worker thread. It then shows the reply, reads it aloud and starts listening again. Every
 * asynchronous callback compares the generation it captured with the shared turnGen counter, so
 * incrementing turnGen cancels all older work; the destroyed and interrupted flags are a second
 * guard. The mic is claimed from VoiceHub's native mic holder with micOwner when the phone is
 * linked, and it is handed back at most once through releaseAllAudioAndMic.
 */
package com.pelvilio.phone;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.SpeechClean;
import com.pelvilio.phone.core.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Floating voice assistant sheet.
 *
 *   - While open it holds the native mic and owns speech recognition and TTS.
 *   - On close (back/X/home) it releases the mic and resumes the hub if needed.
 */
public final class AssistActivity extends Activity {

    /**
     * Intent extra keys. takeIntent reads them only when VoiceHub.isTrustedInternal accepts the
     * intent; for any other intent the four derived fields keep their reset defaults.
     */
    static final String EXTRA_THREAD = "com.pelvilio.phone.THREAD";
    static final String EXTRA_DOT    = "com.pelvilio.phone.DOT";
    static final String EXTRA_FROM_HUB = "com.pelvilio.phone.FROM_HUB";
    static final String EXTRA_LABEL  = "com.pelvilio.phone.LABEL";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the answer to the
     * RECORD_AUDIO prompt.
     */
    private static final int REQ_AUDIO = 101;
    /**
     * Overall deadline for one query's poll loop in submitQuery. Each assistantWait call passes 15
     * as its wait argument, and the loop still ends once this deadline passes, even if the server
     * never reports a final status.
     */
    private static final long WAIT_TIMEOUT_MS = 90_000;

    // THEMES
    private static final int SCRIM      = 0x55000000;
    private static final int CARD       = 0xF5091220;
    private static final int BG         = 0xFF04070E;
    private static final int INK        = 0xFFE2EEFA;
    private static final int DIM        = 0xFF7B9AB8;
    private static final int HOT        = 0xFFA6ECFF;
    private static final int ACCENT     = 0xFF5AC8FA;
    private static final int LINE       = 0xFF1A3550;
    private static final int FAINT      = 0xFF2B4055;

    /**
     * Drives the status label and mic button look. handleMicClick branches on it: SPEAKING
     * interrupts and listens again, LISTENING ends capture early, PROCESSING cancels the turn, and
     * IDLE starts listening.
     */
    private enum State { IDLE, LISTENING, PROCESSING, SPEAKING }
    /**
     * Progress of TextToSpeech initialisation. While it is INIT, speakResponse parks the
     * sentences; once it is FAILED, Android playback is not attempted.
     */
    private enum TtsState { INIT, READY, FAILED }

    /**
     * Identity passed to every native mic holder call (openAssistant, whenReady, canListen,
     * closeAssistant), so the holder can tell this sheet's claim apart from other holders.
     */
    private final Object micOwner = new Object();
    /**
     * submitQuery's blocking ask-and-poll loop runs on this pool. shutdownNow in onDestroy
     * interrupts its threads, and the poll loop's sleep turns that interrupt into a break.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * TTS, recognizer, LocalVoice and worker callbacks are posted through this handler, so state
     * and view changes happen on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Turn generation. Each new listen, submit or cancel increments it and captures the new value,
     * and any callback whose captured value differs from get() returns. Example: while gen 4 is
     * speaking, a mic tap makes gen 5, so a late onDone for "utt_4_3" fails the "utt_5_" prefix
     * check and is dropped.
     */
    private final AtomicInteger turnGen = new AtomicInteger(0);

    private LinearLayout sheet;
    private ScrollView chatScroll;
    private TextView userText;
    private TextView assistantText;
    private TextView statusLabel;
    private TextView titleLabel;
    private Button micButton;
    private EditText inputEdit;

    /**
     * Only the recognizer held here is live. Listener callbacks compare speechRecognizer with
     * their own sr to ignore events from a recognizer that has already been replaced.
     */
    private SpeechRecognizer speechRecognizer;
    private TextToSpeech tts;
    /**
     * Written by the TextToSpeech init callback and read by speakResponse and speakWithAndroidTts
     * to choose between parking, failing and speaking.
     */
    private TtsState ttsState = TtsState.INIT;
    private State state = State.IDLE;

    /**
     * True while the RECORD_AUDIO request is in flight. onStop checks it, so the sheet does not
     * release audio or finish while the prompt is showing.
     */
    private boolean requestingPermission;
    /**
     * Keeps closeAssistant and the hub resume to at most once per claim. It starts true when the
     * phone is unlinked because nothing was claimed, and onNewIntent claims again when it finds it
     * set.
     */
    private boolean micReleased;
    /**
     * Thread id the next query is sent with. It is volatile because the submitQuery worker
     * replaces it with the thread id the server returns.
     */
    private volatile String currentThreadId;
    /**
     * When set, queries go through assistantAskDot without a thread id. submitQuery also rechecks
     * VoiceHub.dotEnabled at send time.
     */
    private volatile boolean dotMode;
    private boolean fromHub;
    private String callLabel;
    /**
     * Set by stopCurrentSpeechAndTurn, so the poll loop and TTS callbacks already running drop
     * out. startListeningNow and submitQuery clear it when a new turn begins.
     */
    private volatile boolean interrupted;
    /**
     * Set first thing in onDestroy, so worker code and posted callbacks that run afterwards do
     * nothing.
     */
    private volatile boolean destroyed;
    /**
     * Server turn currently being polled, so stopActiveTurn can ask the server to stop it. The
     * worker's finally block clears it only while it still holds that same turn.
     */
    private volatile String activeTurnId;

    /**
     * Sentences parked while TTS is still INIT, together with the generation they belong to. The
     * init callback speaks them only if that generation is still current.
     */
    private List<String> pendingTtsSentences;
    private int pendingTtsGen;
    /**
     * Utterance id of the last sentence queued for the current reply, e.g. "utt_7_3" for three
     * sentences in gen 7. Its onDone is the only one that restarts listening.
     */
    private volatile String expectedFinalUtteranceId;

    // ===== Lifecycle =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Suppresses the window enter animation. The sheet animates itself in below, and finish()
        // suppresses the exit animation the same way.
        overridePendingTransition(0, 0);

        // Read once per creation. It decides whether the mic is claimed, which UI buildUi
        // produces, and whether TTS and the first listen start.
        final boolean linked = Store.linked(this);
        if (linked) {
            VoiceHub.nativeMicHolder().openAssistant(micOwner);
        } else {
            // Nothing was claimed, so the field is marked released; releaseAllAudioAndMic then
            // skips closeAssistant and the hub resume.
            micReleased = true;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(SCRIM);
        // A tap on the scrim closes the sheet. The sheet itself is clickable below, so taps inside
        // it are consumed and do not reach this listener.
        root.setOnClickListener(v -> finish());

        sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(cardBackground());
        final int sidePad = dp(20);
        sheet.setPadding(sidePad, dp(12), sidePad, dp(18));
        sheet.setClickable(true);
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(sheet, sheetLp);

        // Adds the bottom inset to the sheet's bottom padding, so the input row stays above the
        // keyboard, the navigation bar and any cutout. On API 30+ the three inset types are
        // combined; older versions use the single system-window inset. Example: a 300px keyboard
        // gives a bottom padding of dp(18)+300.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            final int bottomInset;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                bottomInset = insets.getInsets(
                        WindowInsets.Type.systemBars()
                                | WindowInsets.Type.ime()
                                | WindowInsets.Type.displayCutout()).bottom;
            } else {
                bottomInset = insets.getSystemWindowInsetBottom();
            }
            sheet.setPadding(sidePad, dp(12), sidePad, dp(18) + bottomInset);
            return insets;
        });

        // buildUi runs before takeIntent so that titleLabel exists when takeIntent applies the
        // call label.
        buildUi(sheet, linked);
        setContentView(root);
        takeIntent(getIntent());

        // The sheet starts transparent and 64dp low, then slides up and fades in over 180 ms with
        // deceleration.
        sheet.setAlpha(0f);
        sheet.setTranslationY(dp(64));
        sheet.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        if (linked) {
            // TTS starts initialising here so it is likely READY by the first reply; speakResponse
            // still handles the INIT and FAILED cases.
            initTts();
            // First generation, used for the initial permission check and listen.
            int gen = turnGen.incrementAndGet();
            checkAndStartAudio(gen);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        // A null micButton means the unlinked UI was built. If the phone has been linked since,
        // recreate builds the full UI and claims the mic; otherwise the intent is ignored.
        if (micButton == null) {
            if (Store.linked(this)) recreate();
            return;
        }
        // The generation is incremented before the teardown, so every callback from the previous
        // turn is already stale when the recognizer and TTS stop.
        final int gen = turnGen.incrementAndGet();
        stopCurrentSpeechAndTurn();
        takeIntent(intent);
        if (Store.linked(this)) {
            // If an earlier release handed the mic back, it is claimed again before listening.
            if (micReleased) {
                micReleased = false;
                VoiceHub.nativeMicHolder().openAssistant(micOwner);
            }
            checkAndStartAudio(gen);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Permission prompts and configuration changes are skipped. Any other stop releases all
        // audio and the mic and finishes the sheet, unless it is already finishing.
        if (requestingPermission || isChangingConfigurations()) return;
        releaseAllAudioAndMic();
        if (!isFinishing()) finish();
    }

    // Disable system close animation
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    // ===== Intent handling =====

    private void takeIntent(Intent intent) {
        // Every intent-derived field is reset first, so a new intent never inherits the previous
        // one's thread, label or flags, and an untrusted intent leaves the defaults.
        currentThreadId = null;
        dotMode = false;
        fromHub = false;
        callLabel = null;

        if (VoiceHub.isTrustedInternal(intent)) {
            try {
                String tid = intent.getStringExtra(EXTRA_THREAD);
                // A thread id is adopted and saved as the last thread only when it matches
                // VALID_THREAD.
                if (tid != null && VoiceHub.VALID_THREAD.matcher(tid).matches()) {
                    currentThreadId = tid;
                    VoiceHub.setLastThread(this, tid);
                }
                fromHub = intent.getBooleanExtra(EXTRA_FROM_HUB, false);
                // A DOT request counts only if VoiceHub reports DOT as enabled.
                dotMode = intent.getBooleanExtra(EXTRA_DOT, false)
                        && VoiceHub.dotEnabled(this);
                String label = intent.getStringExtra(EXTRA_LABEL);
                if (label != null && !label.trim().isEmpty()) {
                    String cleanLabel = label.trim();
                    // The label is trimmed and capped at 48 characters; a 60-character label keeps
                    // its first 48.
                    callLabel = cleanLabel.substring(0, Math.min(cleanLabel.length(), 48));
                }
            } catch (RuntimeException ignored) {
                // Any runtime error while reading the extras resets all four fields, including
                // ones already set before the error.
                currentThreadId = null;
                dotMode = false;
                fromHub = false;
                callLabel = null;
            }
        }

        // Shows the call label as the title, or the default title when there is none.
        if (titleLabel != null) {
            titleLabel.setText(callLabel != null ? callLabel : "Voice Companion");
        }
    }

    // ===== UI =====

    private void buildUi(LinearLayout container, boolean linked) {
        // Accent pill
        View pill = new View(this);
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(ACCENT);
        pillBg.setAlpha(150);
        pillBg.setCornerRadius(dp(3));
        pill.setBackground(pillBg);
        LinearLayout.LayoutParams pillLp = new LinearLayout.LayoutParams(dp(40), dp(4));
        pillLp.gravity = Gravity.CENTER_HORIZONTAL;
        pillLp.bottomMargin = dp(12);
        container.addView(pill, pillLp);

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);

        View pulseDot = new View(this);
        GradientDrawable pdShape = new GradientDrawable();
        pdShape.setShape(GradientDrawable.OVAL);
        pdShape.setColor(ACCENT);
        pulseDot.setBackground(pdShape);
        LinearLayout.LayoutParams pdLp = new LinearLayout.LayoutParams(dp(10), dp(10));
        pdLp.rightMargin = dp(10);
        header.addView(pulseDot, pdLp);

        LinearLayout headerText = new LinearLayout(this);
        headerText.setOrientation(LinearLayout.VERTICAL);

        titleLabel = new TextView(this);
        titleLabel.setText("Voice Companion");
        titleLabel.setTextColor(INK);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        titleLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        headerText.addView(titleLabel);

        statusLabel = new TextView(this);
        // The initial status assumes that onCreate starts listening whenever the phone is linked.
        statusLabel.setText(linked ? "Listening…" : "Not linked");
        statusLabel.setTextColor(linked ? ACCENT : DIM);
        statusLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerText.addView(statusLabel);

        // Zero width with weight 1 lets the title column take the remaining row width, which
        // pushes Console and the close button to the right edge.
        header.addView(headerText, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button console = makeChip("Console");
        console.setOnClickListener(v -> openInConsole());
        LinearLayout.LayoutParams consoleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, dp(32));
        consoleLp.rightMargin = dp(6);
        header.addView(console, consoleLp);

        Button close = new Button(this);
        close.setText("✕");
        close.setTextColor(DIM);
        close.setBackground(null);
        close.setPadding(0, 0, 0, 0);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        close.setOnClickListener(v -> finish());
        header.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
        container.addView(header);

        // In the unlinked layout, chatScroll, userText, assistantText, micButton and inputEdit
        // stay null. That is why the later code null-checks them.
        if (!linked) {
            TextView notice = new TextView(this);
            notice.setText("Link this phone in Voice Companion first to use the floating voice assistant.");
            notice.setTextColor(DIM);
            notice.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            notice.setPadding(0, dp(14), 0, dp(14));
            container.addView(notice);

            Button link = makeButton("Open Voice Companion", true);
            link.setOnClickListener(v -> {
                // micReleased is already true in this layout, so this only increments the
                // generation and stops speech state; closeAssistant is not called.
                releaseAllAudioAndMic();
                startActivity(new Intent(this, PhoneLinkActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            });
            container.addView(link);
            return;
        }

        // Chat scroll
        chatScroll = new ScrollView(this);
        chatScroll.setVerticalScrollBarEnabled(false);
        // The chat area stays hidden until the first partial result or submitted query makes it
        // visible.
        chatScroll.setVisibility(View.GONE);
        LinearLayout chatContent = new LinearLayout(this);
        chatContent.setOrientation(LinearLayout.VERTICAL);
        chatContent.setPadding(0, dp(10), 0, dp(8));

        userText = new TextView(this);
        userText.setTextColor(HOT);
        userText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        userText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        userText.setVisibility(View.GONE);
        chatContent.addView(userText);

        assistantText = new TextView(this);
        assistantText.setTextColor(INK);
        assistantText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        assistantText.setLineSpacing(dp(3), 1f);
        assistantText.setPadding(0, dp(8), 0, 0);
        assistantText.setVisibility(View.GONE);
        chatContent.addView(assistantText);

        chatScroll.addView(chatContent, new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Fixed height, so long replies scroll inside the area instead of growing the sheet.
        LinearLayout.LayoutParams chatLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(156));
        chatLp.topMargin = dp(4);
        container.addView(chatScroll, chatLp);

        // Mic
        micButton = new Button(this);
        micButton.setText("🎙");
        micButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        micButton.setTextColor(BG);
        // micButton was just assigned, so the idle background is applied.
        updateMicButtonState(State.IDLE);
        micButton.setOnClickListener(v -> handleMicClick());
        LinearLayout.LayoutParams micLp = new LinearLayout.LayoutParams(dp(60), dp(60));
        micLp.gravity = Gravity.CENTER_HORIZONTAL;
        micLp.topMargin = dp(10);
        micLp.bottomMargin = dp(12);
        container.addView(micButton, micLp);

        // Input
        LinearLayout inputRow = new LinearLayout(this);
        inputRow.setOrientation(LinearLayout.HORIZONTAL);
        inputRow.setGravity(Gravity.CENTER_VERTICAL);

        inputEdit = new EditText(this);
        inputEdit.setHint("Ask anything…");
        inputEdit.setHintTextColor(FAINT);
        inputEdit.setTextColor(INK);
        inputEdit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        inputEdit.setBackground(inputBackground());
        inputEdit.setPadding(dp(14), dp(10), dp(14), dp(10));
        inputEdit.setImeOptions(EditorInfo.IME_ACTION_SEND);
        inputEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The keyboard's Send action submits the same way as the Send button; other actions return
        // false and get default handling.
        inputEdit.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendTypedMessage();
                return true;
            }
            return false;
        });
        inputRow.addView(inputEdit, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        Button send = makeButton("Send", false);
        send.setOnClickListener(v -> sendTypedMessage());
        LinearLayout.LayoutParams sendLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sendLp.leftMargin = dp(8);
        inputRow.addView(send, sendLp);
        container.addView(inputRow);
    }

    // Console chip: release audio and open the current thread in the console
    private void openInConsole() {
        // Audio and the mic are released before the console opens, so the hub can resume first.
        releaseAllAudioAndMic();
        // CLEAR_TOP with SINGLE_TOP lets an existing MainActivity at the top of its task receive
        // this intent instead of a new instance being stacked.
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        String tid = currentThreadId;
        // Only a valid thread id turns the intent into a VIEW of that thread's URL; otherwise the
        // console opens without data.
        if (tid != null && VoiceHub.VALID_THREAD.matcher(tid).matches()) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(
                    "https://console.vendor.example/threads/" + tid));
        }
        startActivity(intent);
        finish();
    }

    // ===== Mic / Voice =====

    private void destroyRecognizer() {
        // The field is cleared before cancel and destroy, so callbacks fired during teardown see
        // speechRecognizer != sr and return. Each call is wrapped separately so that a failing
        // cancel still lets destroy run.
        SpeechRecognizer sr = speechRecognizer;
        speechRecognizer = null;
        if (sr != null) {
            try { sr.cancel(); } catch (Exception ignored) {}
            try { sr.destroy(); } catch (Exception ignored) {}
        }
    }

    private void stopCurrentSpeechAndTurn() {
        // interrupted is set first so callbacks running concurrently drop out. Clearing the
        // expected final id and the pending sentences stops both the auto-listen and any parked
        // speech. The recognizer, TTS and LocalVoice are then stopped and the server is asked to
        // stop the active turn. turnGen is not changed here; callers increment it themselves.
        interrupted = true;
        expectedFinalUtteranceId = null;
        pendingTtsSentences = null;
        destroyRecognizer();
        if (tts != null) {
            try { tts.stop(); } catch (Exception ignored) {}
        }
        LocalVoice.stop();
        stopActiveTurn();
    }

    private void handleMicClick() {
        // SPEAKING: the tap is a barge-in. A new generation stops playback and listening restarts
        // at once.
        if (state == State.SPEAKING) {
            final int gen = turnGen.incrementAndGet();
            stopCurrentSpeechAndTurn();
            startListening(gen);
        } else if (state == State.LISTENING) {
            // LISTENING: stopListening asks the recognizer to finish with what it has heard, so
            // onResults can still arrive for this generation while the sheet shows PROCESSING.
            if (speechRecognizer != null) {
                try { speechRecognizer.stopListening(); } catch (Exception ignored) {}
            }
            setState(State.PROCESSING);
        } else if (state == State.PROCESSING) {
            // PROCESSING: the increment makes the poll loop and its posts stale, and the active
            // server turn is stopped.
            turnGen.incrementAndGet();
            stopCurrentSpeechAndTurn();
            setIdleStatus("Stopped — tap mic to speak");
        } else {
            // IDLE: the permission check runs and then listening starts under a fresh generation.
            checkAndStartAudio(turnGen.incrementAndGet());
        }
    }

    private void sendTypedMessage() {
        if (inputEdit == null) return;
        String text = inputEdit.getText().toString().trim();
        if (text.isEmpty()) return;
        inputEdit.setText("");
        // Cancels any listening, playback or server turn before sending; submitQuery then takes
        // its own generation.
        stopCurrentSpeechAndTurn();
        submitQuery(text);
    }

    private void checkAndStartAudio(int gen) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Set before the request, so the onStop guard is already active when the prompt
            // appears.
            requestingPermission = true;
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO);
            return;
        }
        startListening(gen);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQ_AUDIO) {
            requestingPermission = false;
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A fresh generation is taken because the one passed to checkAndStartAudio may be
                // stale by the time the user answers.
                startListening(turnGen.incrementAndGet());
            } else {
                // Denial, or an empty grantResults from a cancelled prompt, leaves the sheet idle
                // and shows a toast.
                setIdleStatus("Microphone access needed");
                Toast.makeText(this, "Microphone access is needed for voice assistance.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    // ===== TTS =====

    private void initTts() {
        // Progress is tracked per utteranceId of the current turn
        tts = new TextToSpeech(getApplicationContext(), status -> {
            // On success the engine gets the default locale, assistant and speech audio attributes
            // and the progress listener; then any sentences parked during INIT are flushed.
            if (status == TextToSpeech.SUCCESS) {
                ttsState = TtsState.READY;
                tts.setLanguage(Locale.getDefault());
                tts.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        // Every progress callback is posted to the main thread and filtered there.
                        // Callbacks after destroy or interrupt are ignored, and only ids starting
                        // with "utt_<current gen>_" count; in gen 5, "utt_5_2" passes and
                        // "utt_4_2" is dropped.
                        mainHandler.post(() -> {
                            int gen = turnGen.get();
                            if (destroyed || interrupted) return;
                            // Only respond to utterances from the CURRENT turn
                            if (utteranceId == null || !utteranceId.startsWith("utt_" + gen + "_"))
                                return;
                            setState(State.SPEAKING);
                        });
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        mainHandler.post(() -> {
                            int gen = turnGen.get();
                            if (destroyed || interrupted) return;
                            if (utteranceId == null || !utteranceId.startsWith("utt_" + gen + "_"))
                                return;
                            String expected = expectedFinalUtteranceId;
                            // Only the onDone for the last sentence restarts listening, and it
                            // does so under a new generation. Earlier sentences finishing does
                            // nothing.
                            if (expected != null && expected.equals(utteranceId)) {
                                expectedFinalUtteranceId = null;
                                startListening(turnGen.incrementAndGet());
                            }
                        });
                    }

                    @Override
                    public void onError(String utteranceId) {
                        mainHandler.post(() -> {
                            int gen = turnGen.get();
                            if (destroyed || interrupted) return;
                            if (utteranceId == null || !utteranceId.startsWith("utt_" + gen + "_"))
                                return;
                            // An error on any sentence of the current reply cancels the expected
                            // final id, stops the rest of the queue and goes idle without
                            // listening again.
                            expectedFinalUtteranceId = null;
                            if (tts != null) {
                                try { tts.stop(); } catch (Exception ignored) {}
                            }
                            setIdleStatus("Tap mic to speak");
                        });
                    }
                });

                // Posted so pendingTtsSentences is read and cleared on the main thread, where
                // speakResponse writes it. The generation must still match, so a reply parked for
                // a cancelled turn is dropped.
                mainHandler.post(() -> {
                    List<String> pending = pendingTtsSentences;
                    int pendingGen = pendingTtsGen;
                    pendingTtsSentences = null;
                    if (pending != null && !pending.isEmpty()
                            && !destroyed && !interrupted
                            && turnGen.get() == pendingGen) {
                        speakWithAndroidTts(pending, pendingGen);
                    }
                });
            } else {
                // On failure, parked sentences are dropped. The status changes only if the sheet
                // still shows SPEAKING from parking them.
                ttsState = TtsState.FAILED;
                mainHandler.post(() -> {
                    if (pendingTtsSentences != null) {
                        pendingTtsSentences = null;
                        if (!destroyed && state == State.SPEAKING) {
                            setIdleStatus("Voice playback unavailable");
                        }
                    }
                });
            }
        });
    }

    // ===== Speech Recognition =====

    private void startListening(final int gen) {
        // A stale generation or a destroyed sheet makes this a no-op before the mic holder is
        // consulted.
        if (destroyed || turnGen.get() != gen) return;
        // Tell user if a console call is active
        if (VoiceHub.voice.pageClaimed()) {
            setIdleStatus("Console voice call active — end it or tap Console");
        }
        // Wait until the mic holder is ready before recreating the recognizer
        VoiceHub.nativeMicHolder().whenReady(micOwner, () ->
                mainHandler.post(() -> startListeningNow(gen)));
    }

    private void startListeningNow(final int myGen) {
        // Conditions are checked again after the wait, because the generation may have moved on or
        // the holder may no longer allow this owner to listen.
        if (destroyed || turnGen.get() != myGen
                || !VoiceHub.nativeMicHolder().canListen(micOwner)) return;
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            setIdleStatus("Voice recognition unavailable — type below");
            return;
        }
        // A new listen clears the interrupt left by stopCurrentSpeechAndTurn, then replaces any
        // earlier recognizer.
        interrupted = false;
        destroyRecognizer();

        // A null result means no recognizer could be built, so the user is pointed to the text
        // box.
        final SpeechRecognizer sr = Recognizers.create(this);
        if (sr == null) {
            setIdleStatus("No speech recognizer available — type below");
            return;
        }
        speechRecognizer = sr;
        sr.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle p) {
                // Each listener callback checks three things before acting: the sheet is not
                // destroyed, sr is still the live recognizer, and the generation is unchanged.
                if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                setState(State.LISTENING);
            }
            @Override public void onBeginningOfSpeech() {
                if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                setState(State.LISTENING);
            }
            @Override public void onRmsChanged(float v) {}
            @Override public void onBufferReceived(byte[] data) {}
            @Override public void onEndOfSpeech() {
                if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                // The state moves to PROCESSING only from LISTENING, so a state already set by a
                // mic tap or a later step is not overwritten.
                if (state == State.LISTENING) setState(State.PROCESSING);
            }
            @Override public void onError(int error) {
                // This callback is posted, so its checks run after anything already queued on the
                // main handler. Only LISTENING or PROCESSING revert to idle; an error arriving
                // once SPEAKING has begun is ignored.
                mainHandler.post(() -> {
                    if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                    if (state == State.LISTENING || state == State.PROCESSING) {
                        setIdleStatus("Tap mic to speak");
                    }
                });
            }
            @Override public void onResults(Bundle results) {
                if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                // EXTRA_MAX_RESULTS is 1, so the first entry is the only candidate. A missing or
                // blank result shows the retry prompt instead of submitting.
                ArrayList<String> list = results != null
                        ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        : null;
                if (list != null && !list.isEmpty()) {
                    String text = list.get(0).trim();
                    if (!text.isEmpty()) { submitQuery(text); return; }
                }
                setIdleStatus("Didn't catch that — tap mic");
            }
            // Partial results only update the user line live; the query is submitted only from
            // onResults.
            @Override public void onPartialResults(Bundle partial) {
                if (destroyed || speechRecognizer != sr || turnGen.get() != myGen) return;
                ArrayList<String> list = partial != null
                        ? partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        : null;
                if (list != null && !list.isEmpty()) {
                    String text = list.get(0).trim();
                    if (!text.isEmpty() && chatScroll != null && userText != null) {
                        chatScroll.setVisibility(View.VISIBLE);
                        userText.setText(text);
                        userText.setVisibility(View.VISIBLE);
                        chatScroll.post(() -> chatScroll.fullScroll(ScrollView.FOCUS_DOWN));
                    }
                }
            }
            @Override public void onEvent(int t, Bundle p) {}
        });

        // Free-form language model, partial results enabled, and a single final result.
        Intent ri = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        ri.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        ri.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        ri.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // If startListening throws, the exception class is logged, the recognizer is destroyed and
        // the sheet goes idle so a tap can retry.
        try {
            sr.startListening(ri);
            // LISTENING is shown immediately; onReadyForSpeech sets it again once the recognizer
            // is actually ready.
            setState(State.LISTENING);
        } catch (RuntimeException e) {
            Diag.w("assist-listen-failed", e.getClass().getSimpleName());
            destroyRecognizer();
            setIdleStatus("Mic busy — tap to retry");
        }
    }

    // ===== Query =====

    private void submitQuery(final String query) {
        // Returns when destroyed, or in the unlinked layout where the chat views are null.
        if (destroyed || chatScroll == null || userText == null || assistantText == null) return;
        // This query owns a new generation, and every result the worker posts is checked against
        // it.
        final int gen = turnGen.incrementAndGet();
        interrupted = false;

        chatScroll.setVisibility(View.VISIBLE);
        userText.setText(query);
        userText.setVisibility(View.VISIBLE);
        assistantText.setText("");
        assistantText.setVisibility(View.GONE);
        chatScroll.post(() -> chatScroll.fullScroll(ScrollView.FOCUS_DOWN));
        setState(State.PROCESSING);

        final String threadId = currentThreadId;
        // The thread and DOT mode are captured on the main thread before the work moves to the
        // executor.
        final boolean dot = dotMode && VoiceHub.dotEnabled(this);

        executor.execute(() -> {
            // Both start empty, so the finally block and the outcome checks can test them even
            // when the ask call throws.
            String turnId = "";
            String lastError = "";
            try {
                String base = Store.base(this);
                String token = Store.token(this);
                Wire wire = new Wire(base, token);

                Map<String, Object> res;
                // DOT asks send no thread, and the thread id they return is not adopted.
                if (dot) res = wire.assistantAskDot(query);
                else     res = wire.assistantAsk(query, threadId);
                turnId = Json.str(res, "turn_id", "");
                String tid = Json.str(res, "thread_id", "");
                // A valid returned thread id becomes the current and last thread, so the next
                // query continues the same thread.
                if (!dot && !tid.isEmpty()
                        && VoiceHub.VALID_THREAD.matcher(tid).matches()) {
                    currentThreadId = tid;
                    VoiceHub.setLastThread(this, tid);
                }

                // If the turn was cancelled while the ask was in flight, the new server turn is
                // stopped here, because activeTurnId was not yet set for stopActiveTurn to find.
                if (interrupted || destroyed || turnGen.get() != gen) {
                    if (!turnId.isEmpty()) stopTurnAsync(turnId);
                    return;
                }

                // Published only after the cancel check; from here on stopActiveTurn can stop this
                // turn.
                activeTurnId = turnId;

                int seq = 0;
                String lastReply = "";
                long deadline = System.currentTimeMillis() + WAIT_TIMEOUT_MS;

                // Poll the turn until it finishes, is cancelled or the wait times out
                while (!destroyed && !interrupted && turnGen.get() == gen
                        && !turnId.isEmpty() && System.currentTimeMillis() < deadline) {
                    long iterStart = System.currentTimeMillis();
                    // seq is passed back so each wait continues from the server's next_seq. When
                    // next_seq is missing, the current seq is kept.
                    Map<String, Object> wr = wire.assistantWait(turnId, 15, seq);
                    String status = Json.str(wr, "status", "");
                    seq = (int) Json.num(wr, "next_seq", seq);
                    lastError = "";

                    String reply = Json.str(wr, "reply", "");
                    String error = Json.str(wr, "error", "");
                    // Each non-empty reply replaces the displayed text, and the last one seen is
                    // the one spoken. The post re-checks the generation before touching views.
                    if (!reply.isEmpty()) {
                        lastReply = reply;
                        mainHandler.post(() -> {
                            if (!destroyed && turnGen.get() == gen) {
                                chatScroll.setVisibility(View.VISIBLE);
                                assistantText.setText(reply);
                                assistantText.setVisibility(View.VISIBLE);
                                chatScroll.post(() -> chatScroll.fullScroll(ScrollView.FOCUS_DOWN));
                            }
                        });
                    }

                    // done, stopped and error end the poll. An error status records the server's
                    // message, or "Assistant error" when the message is empty.
                    if ("done".equals(status) || "stopped".equals(status) || "error".equals(status)) {
                        if ("error".equals(status))
                            lastError = error.isEmpty() ? "Assistant error" : error;
                        break;
                    }
                    // A wait that returned in under 100 ms is followed by a 200 ms sleep, so
                    // instant responses do not spin: a 40 ms return sleeps, a 3 s return polls
                    // again at once. An interrupt from shutdownNow ends the loop.
                    if (System.currentTimeMillis() - iterStart < 100) {
                        try { Thread.sleep(200); }
                        catch (InterruptedException ignored) { break; }
                    }
                }

                // A turn cancelled during polling shows and speaks nothing.
                if (destroyed || interrupted || turnGen.get() != gen) return;

                // An error with no reply shows the error. Any reply is spoken even if an error
                // followed it. Neither, as when the deadline passes with no reply, prompts a
                // retry.
                if (!lastError.isEmpty() && lastReply.isEmpty()) {
                    String err = lastError;
                    mainHandler.post(() -> {
                        if (!destroyed && turnGen.get() == gen) setIdleStatus(err);
                    });
                } else if (!lastReply.isEmpty()) {
                    speakResponse(lastReply, gen);
                } else {
                    mainHandler.post(() -> {
                        if (!destroyed && turnGen.get() == gen)
                            setIdleStatus("No reply yet — tap mic to try again");
                    });
                }

            } catch (IOException e) {
                // Network failure from any Wire call. It is ignored if the turn was already
                // cancelled; otherwise a retry prompt is posted under the same generation check.
                if (destroyed || interrupted || turnGen.get() != gen) return;
                mainHandler.post(() -> {
                    if (!destroyed && turnGen.get() == gen)
                        setIdleStatus("Connection issue — tap mic to retry");
                });
            } finally {
                // activeTurnId is cleared only while it still holds this turn, so a newer turn's
                // id is never wiped.
                if (!turnId.isEmpty() && turnId.equals(activeTurnId)) activeTurnId = null;
            }
        });
    }

    // ===== TTS output =====

    private void speakResponse(String reply, int gen) {
        // SpeechClean splits the reply into sentences; if nothing speakable remains, the sheet
        // returns to idle.
        List<String> sentences = SpeechClean.splitSentences(reply);
        if (sentences.isEmpty()) {
            mainHandler.post(() -> {
                if (!destroyed && turnGen.get() == gen) setIdleStatus("Tap mic to speak");
            });
            return;
        }

        // LocalVoice path: SPEAKING is shown, then the sentences are spoken for the current
        // thread. The callback toasts any error message. For a still-current turn, a failure falls
        // back to Android TTS with the same sentences, and success starts listening under a new
        // generation.
        if (LocalVoice.ready(this)) {
            mainHandler.post(() -> {
                if (!destroyed && !interrupted && turnGen.get() == gen)
                    setState(State.SPEAKING);
            });
            LocalVoice.speak(this, currentThreadId, sentences,
                    (ok, err) -> mainHandler.post(() -> {
                        if (err != null) {
                            Toast.makeText(this, err, Toast.LENGTH_SHORT).show();
                        }
                        if (!destroyed && !interrupted && turnGen.get() == gen) {
                            if (!ok) {
                                speakWithAndroidTts(sentences, gen);
                            } else {
                                startListening(turnGen.incrementAndGet());
                            }
                        }
                    }));
            return;
        }

        // Android TTS decisions run on the main thread, because ttsState, pendingTtsSentences and
        // the views are handled there.
        mainHandler.post(() -> {
            if (destroyed || interrupted || turnGen.get() != gen) return;

            // INIT: the sentences and their generation are parked and SPEAKING is shown. The init
            // callback later speaks them, or on failure sets the sheet idle.
            if (ttsState == TtsState.INIT) {
                pendingTtsSentences = sentences;
                pendingTtsGen = gen;
                setState(State.SPEAKING);
                return;
            }
            if (ttsState == TtsState.FAILED) {
                setIdleStatus("Voice playback unavailable");
                return;
            }
            speakWithAndroidTts(sentences, gen);
        });
    }

    private void speakWithAndroidTts(List<String> sentences, int gen) {
        // Any stale or unavailable condition ends in idle. The status is changed only if this
        // generation is still current, so a newer turn's status is left alone.
        if (destroyed || interrupted || turnGen.get() != gen
                || ttsState != TtsState.READY || tts == null || sentences.isEmpty()) {
            if (!destroyed && turnGen.get() == gen) setIdleStatus("Tap mic to speak");
            return;
        }
        // Set SPEAKING before speaking; the last utteranceId marks the end of the reply
        setState(State.SPEAKING);
        // Ids take the form "utt_<gen>_<1..n>". In gen 7 with three sentences they are utt_7_1,
        // utt_7_2 and utt_7_3, and utt_7_3 is the expected final id.
        int total = sentences.size();
        String baseId = "utt_" + gen + "_";
        expectedFinalUtteranceId = baseId + total;
        for (int i = 0; i < total; i++) {
            // The first sentence flushes anything still queued from an earlier reply; later
            // sentences are appended.
            int qm = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            int result = tts.speak(sentences.get(i), qm, null, baseId + (i + 1));
            // A rejected enqueue clears the expected final id, so no auto-listen follows;
            // sentences already queued may still play.
            if (result == TextToSpeech.ERROR) {
                expectedFinalUtteranceId = null;
                setIdleStatus("Voice playback unavailable");
                break;
            }
        }
    }

    // ===== State machine =====

    private void stopActiveTurn() {
        // The field is cleared before the stop is sent, so later calls see no active turn and do
        // not stop it again.
        String turn = activeTurnId;
        activeTurnId = null;
        if (turn == null || turn.isEmpty()) return;
        stopTurnAsync(turn);
    }

    /**
     * The stop request is fire-and-forget on its own thread. Base and token are read on the
     * calling thread, nothing is sent without a token, and failures are ignored.
     */
    private void stopTurnAsync(final String turnId) {
        final String base = Store.base(this);
        final String token = Store.token(this);
        if (token == null || token.isEmpty()) return;
        new Thread(() -> {
            try {
                new Wire(base, token).assistantStop(turnId);
            } catch (Exception ignored) {}
        }, "assist-stop").start();
    }

    /**
     * setState first writes the default IDLE label; msg then replaces it.
     */
    private void setIdleStatus(String msg) {
        setState(State.IDLE);
        if (statusLabel != null) {
            statusLabel.setText(msg);
            statusLabel.setTextColor(DIM);
        }
    }

    /**
     * Touches views, so it runs on the main thread. The mic button is updated even when
     * statusLabel is null. LISTENING and IDLE show callLabel when there is one.
     */
    private void setState(State next) {
        state = next;
        updateMicButtonState(next);
        if (statusLabel == null) return;
        switch (next) {
            case LISTENING:
                statusLabel.setText(callLabel != null
                        ? callLabel + " · Listening…" : "Listening…");
                statusLabel.setTextColor(ACCENT);
                break;
            case PROCESSING:
                statusLabel.setText("Thinking…");
                statusLabel.setTextColor(DIM);
                break;
            case SPEAKING:
                statusLabel.setText("Speaking · tap mic to interrupt");
                statusLabel.setTextColor(ACCENT);
                break;
            case IDLE:
            default:
                statusLabel.setText(callLabel != null ? callLabel : "Tap mic to speak");
                statusLabel.setTextColor(DIM);
                break;
        }
    }

    /**
     * A fresh oval is built on every change and wrapped in a ripple for touch feedback. In the
     * unlinked layout this is a no-op.
     */
    private void updateMicButtonState(State s) {
        if (micButton == null) return;
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        switch (s) {
            case LISTENING:
                bg.setColor(ACCENT); micButton.setText("🎙"); micButton.setTextColor(BG); break;
            case PROCESSING:
                bg.setColor(FAINT); micButton.setText("…"); micButton.setTextColor(INK); break;
            case SPEAKING:
                bg.setColor(HOT); micButton.setText("◼"); micButton.setTextColor(BG); break;
            case IDLE:
            default:
                bg.setColor(BG);
                bg.setStroke(dp(1), LINE);
                micButton.setText("🎙");
                micButton.setTextColor(INK);
                break;
        }
        micButton.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), bg, null));
    }

    // ===== Cleanup =====

    private void releaseAllAudioAndMic() {
        // A new generation first, then everything stops. The mic is handed back only if it is
        // still held, and the hub resumes if the sheet was opened from the hub or VoiceHub's table
        // is enabled.
        turnGen.incrementAndGet();
        stopCurrentSpeechAndTurn();
        if (!micReleased) {
            micReleased = true;
            VoiceHub.nativeMicHolder().closeAssistant(micOwner);
            if (fromHub || VoiceHub.table(this).enabled) HubService.resumeAfterPage();
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the release, so callbacks that run during or after teardown exit.
        destroyed = true;
        releaseAllAudioAndMic();
        // The TTS engine is shut down only here; releaseAllAudioAndMic only stops it.
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        // Interrupts the poll worker, whose sleep then breaks out of the loop.
        executor.shutdownNow();
        super.onDestroy();
    }

    // ===== UI helpers =====

    private GradientDrawable cardBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD);
        float cr = dp(24);
        // Radii come in x/y pairs for the top-left, top-right, bottom-right and bottom-left
        // corners; only the top two are rounded because the sheet sits at the bottom.
        bg.setCornerRadii(new float[]{cr, cr, cr, cr, 0f, 0f, 0f, 0f});
        bg.setStroke(dp(1), LINE);
        return bg;
    }

    private GradientDrawable inputBackground() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(12));
        bg.setStroke(dp(1), LINE);
        return bg;
    }

    private Button makeChip(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setPadding(dp(12), 0, dp(12), 0);
        // Both minimum-width setters are zeroed, so the chip shrinks to its text plus 12dp of
        // padding on each side.
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setTextColor(INK);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(16));
        bg.setColor(0xFF122236);
        bg.setStroke(dp(1), LINE);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), bg, null));
        return b;
    }

    private Button makeButton(String text, boolean primary) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setTextColor(primary ? BG : INK);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(primary ? ACCENT : LINE);
        b.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), bg, null));
        return b;
    }

    /**
     * Converts dp to pixels with the display density and truncates the result; 20dp at density
     * 2.625 is 52.5, which becomes 52px.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics());
    }
}
