package com.pelvilio.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import com.pelvilio.phone.core.Abilities;
import com.pelvilio.phone.core.Bridge;
import com.pelvilio.phone.core.Json;
import com.pelvilio.phone.core.ModelCatalog;
import com.pelvilio.phone.core.SignIn;
import com.pelvilio.phone.core.VoiceRule;
import com.pelvilio.phone.core.WebPolicy;
import com.pelvilio.phone.core.Wire;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-page bridge: one message channel over which the console page drives
 * the phone (linking, the switches, Full Control, models, voice, signing in).
 * The WebView keeps its own end of the channel and hands the other end to the
 * page once per load, by posting it to the top window together with a private
 * random nonce. The injected catcher takes only a message with no source that
 * carries the protocol prefix, keeps the port and nonce for the page to take
 * once, and then forgets them.
 */
final class PhoneBridge {
    interface Host {
        /** Opens the native Android settings. */
        void openNativeSettings();
        /** Starts Google sign-in. */
        void startGoogleSignIn();
    }

    /** Catcher injected once per page load (see class comment). */
    static final String CATCHER = "(function(){"
        + "if(window.__augPhoneCatcher)return;window.__augPhoneCatcher=1;"
        + "var got=null;"
        + "window.addEventListener('message',function(e){"
        + "if(e.source!==null||typeof e.data!=='string'||e.data.indexOf('"
            + Bridge.HELLO + " ')!==0||!e.ports||!e.ports[0]||got)return;"
        + "got={port:e.ports[0],nonce:e.data.substring(" + 19 + ")};"
        + "window.__augPhoneTake=function(){var g=got;got=null;"
        // the port can be taken once: the function removes itself
        + "try{delete window.__augPhoneTake}catch(x){window.__augPhoneTake=undefined}"
        + "return g};"
        + "window.dispatchEvent(new Event('aug-phone-bridge'))"
        + "})})()";

    private final Activity activity;
    private final WebView web;
    private final SwitchFlow flow;
    private final HubBridge hub;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private WebMessagePort port;
    private String nonce;
    private String retiringSession;
    /**
     * Posted through the main handler so pushState runs on the main looper, the same thread as the
     * port callback.
     */
    private final Runnable onChange = () -> main.post(this::pushState);
    // voice intents need the page to consume them, not just a state push
    private final Runnable onVoiceIntent = () -> main.post(this::flushVoiceIntent);

    PhoneBridge(Activity activity, WebView web, SwitchFlow flow, Host host) {
        this.activity = activity;
        this.web = web;
        this.flow = flow;
        this.host = host;
        this.hub = new HubBridge(activity, flow, this::pushHubEvent);
    }

    SwitchFlow flow() { return flow; }

    /** Opens the channel to the page when both the offered and the current URL are allowed. */
    void offer(String url) {
        // The offered URL and the WebView's current URL must both pass. On any failure the old
        // channel is closed too, so a port handed to an earlier page stops answering.
        if (!WebPolicy.bridgeAllowed(url) || !WebPolicy.bridgeAllowed(web.getUrl())) {
            close(); // any port from before is now untrusted — invalidate it
            return;
        }
        // The early return also keeps the change listeners below from being added twice on the
        // same channel.
        if (port != null) return; // one channel per page load
        flow.newPage();
        WebMessagePort[] pair = web.createWebMessageChannel();
        // This end stays here. pair[1] goes to the page with the nonce.
        port = pair[0];
        // Bridge.parse checks every incoming frame against this nonce. A frame without it is
        // refused.
        nonce = SignIn.random(18);
        port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort p, WebMessage m) {
                // After close() and a new offer(), a late message from the old port still arrives
                // here. This comparison drops it.
                if (p != port) return; // from a previous port — ignore
                handle(m == null ? null : m.getData());
            }
        }, main);
        web.evaluateJavascript(CATCHER, v -> {
            // guard: the page may have navigated away while the catcher installed
            if (port != pair[0] || !WebPolicy.bridgeAllowed(web.getUrl())) return;
            // The prefix plus its space is 19 characters, the index at which the catcher cuts out
            // the nonce. Changing the prefix means changing both places.
            web.postWebMessage(
                new WebMessage(Bridge.HELLO + " " + nonce, new WebMessagePort[]{pair[1]}),
                Uri.parse(WebPolicy.CONSOLE_ORIGIN));
        });
        // These are added only when a fresh channel is made, and close() removes each one.
        Store.listen(onChange);
        ModelService.listen(onChange);
        HubService.LISTENERS.add(onChange);
        VoiceHub.SESSION_LISTENERS.add(onVoiceIntent);
    }

    /** Stops listening for changes and drops the port. */
    void close() {
        Store.unlisten(onChange);
        ModelService.unlisten(onChange);
        HubService.LISTENERS.remove(onChange);
        VoiceHub.SESSION_LISTENERS.remove(onVoiceIntent);
        // This must run before the port is nulled below, or pageGone() would find no session to
        // retire. It runs only when a channel was actually open.
        if (port != null) {
            // remember the page's voice session so pageGone() can retire it
            retiringSession = VoiceHub.voice.pageClosing();
        }
        // The hub controller is reset even when no port was open.
        hub.resetController();
        if (port != null) {
            try { port.close(); } catch (RuntimeException ignored) {}
            port = null;
        }
    }

    /** Retires the voice session of the page whose channel was closed, if any. */
    void pageGone() {
        // The field is read and cleared so each closed page's session is retired at most once.
        String session = retiringSession;
        retiringSession = null;
        if (session != null) VoiceHub.retirePage(activity, session);
    }

    /** Pushes the panel's state to the page; closes the channel if the page is no longer allowed. */
    void pushState() {
        if (port == null) return;
        if (!WebPolicy.bridgeAllowed(web.getUrl())) { close(); return; }
        send(Bridge.event("state", state()));
    }

    /** Lets the page consume a pending voice intent. No-op without a channel. */
    private void flushVoiceIntent() {
        if (port == null || !WebPolicy.bridgeAllowed(web.getUrl())) return;
        hub.flushIntent();
    }

    /** Pushes one hub event to the page. */
    private void pushHubEvent(Map<String, Object> data) {
        if (port == null || !WebPolicy.bridgeAllowed(web.getUrl())) return;
        send(Bridge.event("hub", data));
    }

    private void send(String json) {
        // The null check and the post use the same reference even if the field changes in between.
        WebMessagePort p = port; // snapshot
        if (p == null) return;
        // A failed post is logged by exception class only, and the message is dropped.
        try { p.postMessage(new WebMessage(json)); }
        catch (RuntimeException e) { Diag.i("phone-bridge send failed", e.getClass().getSimpleName()); }
    }

    private void handle(String frame) {
        // The URL is checked again for every frame, so a page that navigated to a URL that is not
        // allowed loses the channel on its first message.
        if (!WebPolicy.bridgeAllowed(web.getUrl())) { close(); return; }
        Bridge.Request m;
        try { m = Bridge.parse(frame, nonce); }
        catch (Bridge.Refused r) {
            Diag.i("phone-bridge refused", r.code);
            // A refused frame still gets an error reply. It carries the id the parser recovered
            // and the refusal code.
            send(Bridge.error(r.id, r.code, r.getMessage()));
            return;
        }
        Diag.i("phone-bridge request", m.method); // method name only — never params
        final long id = m.id;
        // Only the message "cancelled" marks the flow as cancelled. Any other failure is just
        // reported as not_done.
        SwitchFlow.Done done = (ok, msg) -> {
            if (!ok && "cancelled".equals(msg)) flow.cancelled();
            send(ok ? Bridge.ok(id, Json.map("message", msg, "state", state()))
                    : Bridge.error(id, "not_done", msg));
        };
        Map<String, Object> p = m.params;
        switch (m.method) {
            case "hello" ->
                send(Bridge.ok(id, Json.map(
                    "v", Bridge.VERSION, "app", Wire.APP_VERSION,
                    "methods", new ArrayList<>(Bridge.METHODS))));
            case "state.get" -> send(Bridge.ok(id, state()));
            case "link.pair" -> flow.pair(Json.str(p, "code", ""), done);
            case "link.unlink" -> flow.unlink(done);
            case "switch.set" ->
                flow.set(Json.str(p, "name", ""), Json.bool(p, "on", false), done);
            case "full_control.set" ->
                flow.fullControl(Json.bool(p, "on", false), done);
            // panel-open requests return at once with "opened"
            case "permission.open" -> {
                flow.openScreen(Json.str(p, "name", ""));
                send(Bridge.ok(id, Json.map("message", "opened")));
            }
            case "signin.google" -> {
                host.startGoogleSignIn();
                send(Bridge.ok(id, Json.map("message", "opened")));
            }
            case "settings.native" -> {
                host.openNativeSettings();
                send(Bridge.ok(id, Json.map("message", "opened")));
            }
            case "models.list" -> send(Bridge.ok(id, models()));
            case "models.wifi_only" -> {
                // A missing "on" counts as true, so a bare request can only turn Wi-Fi-only on.
                if (Json.bool(p, "on", true)) { // on is the safe direction: no prompt
                    ModelService.prefs(activity).edit().putBoolean("wifi_only", true).apply();
                    send(Bridge.ok(id, models()));
                } else if (Store.fullControl(activity)) { // Full Control: no prompt
                    ModelService.prefs(activity).edit().putBoolean("wifi_only", false).apply();
                    send(Bridge.ok(id, models()));
                } else { // allow mobile data: the native confirm prompt
                    // The setting changes only when the user allows it. If the user declines, the
                    // reply goes through done.
                    flow.ask("Allow mobile data?",
                            "Model downloads are large (0.5 to 4.5 GB). "
                            + "Allow them over mobile data, not only Wi-Fi?",
                            "Allow", () -> {
                        ModelService.prefs(activity).edit().putBoolean("wifi_only", false).apply();
                        send(Bridge.ok(id, models()));
                    }, done);
                }
            }
            case "models.add" -> {
                // no repo crosses the bridge: models are added on the phone's own screen
                activity.startActivity(new Intent(activity, ModelsActivity.class));
                send(Bridge.ok(id, Json.map("message", "opened")));
            }
            case "models.download" ->
                confirmModel(id, "download", Json.str(p, "id", ""),
                        () -> modelAction(id, "download", Json.str(p, "id", "")));
            case "models.start" ->
                confirmModel(id, "start", Json.str(p, "id", ""),
                        () -> modelAction(id, "start", Json.str(p, "id", "")));
            case "models.remove" ->
                confirmModel(id, "remove", Json.str(p, "id", ""),
                        () -> removeModel(id, Json.str(p, "id", "")));
            case "models.stop" -> {
                ModelService.send(activity, "stop", null);
                send(Bridge.ok(id, models()));
            }
            case "models.cancel" -> {
                ModelService.send(activity, "cancel", null);
                send(Bridge.ok(id, models()));
            }
            // Voice (Kokoro): state, download, preview and settings
            case "voice.state" -> send(Bridge.ok(id, voiceState()));
            case "voice.download" -> {
                // already ready: nothing to do; under Full Control: no prompt
                if (LocalVoice.ready(activity)) {
                    send(Bridge.ok(id, voiceState()));
                } else if (Store.fullControl(activity)) {
                    ModelService.send(activity, "voice", null);
                    send(Bridge.ok(id, voiceState()));
                } else {
                    flow.ask("Download the voice?",
                        "About 173 MB from Hugging Face (Kokoro, Apache-2.0), checked file by file. "
                        + (ModelService.wifiOnly(activity) ? "Wi-Fi only." : "Mobile data is allowed.")
                        + " Replies are then spoken on this phone.",
                        "Download", () -> {
                            ModelService.send(activity, "voice", null);
                            send(Bridge.ok(id, voiceState()));
                        }, (ok, msg) -> {
                            // Unlike done, this path marks the flow cancelled on any decline,
                            // whatever the message.
                            flow.cancelled();
                            send(Bridge.error(id, "not_done", msg));
                        });
                }
            }
            case "voice.cancel" -> {
                ModelService.send(activity, "cancel", null);
                send(Bridge.ok(id, voiceState()));
            }
            case "voice.preview" -> {
                if (!LocalVoice.ready(activity)) {
                    send(Bridge.error(id, "not_done", "Download the voice first."));
                    // This leaves the switch, so no speech starts and only the error is sent.
                    break;
                }
                String line = Json.str(p, "text", "");
                if (line.isEmpty()) line = "Hello, this is how I sound on your phone.";
                ArrayList<String> chunk = new ArrayList<>();
                chunk.add(line);
                // the voice to preview with
                LocalVoice.previewVoice = Json.str(p, "voice", VoiceRule.DEFAULT_KOKORO);
                // The speak callback is posted back to main so the reply is sent on the same
                // thread as every other reply.
                LocalVoice.speak(activity, null, chunk, (ok, msg) -> main.post(() ->
                    send(ok ? Bridge.ok(id, voiceState()) : Bridge.error(id, "not_done", msg))));
            }
            case "voice.sync" -> {
                LocalVoice.saveSettings(activity, p.get("settings"), p.get("families"));
                send(Bridge.ok(id, voiceState()));
            }
            // voice hub requests are served by HubBridge; replies go back on the main thread
            case "hub.state", "hub.enable", "hub.encode", "hub.dot", "hub.test",
                 "hub.train", "hub.sync", "hub.screen_off",
                 "hub.session.ready", "hub.session.adopt", "hub.session.end",
                 "hub.session.state", "hub.capture.ack" ->
                hub.handle(m.method, p, new HubBridge.Reply() {
                    // Hub replies may come from another thread, so both ok and fail hop to main
                    // before sending.
                    @Override public void ok(Object data) {
                        main.post(() -> send(Bridge.ok(id, data)));
                    }
                    @Override public void fail(String code, String msg) {
                        main.post(() -> send(Bridge.error(id, code, msg)));
                    }
                });
            // An unknown method gets an error reply instead of being dropped.
            default -> send(Bridge.error(id, "unknown_method", "unknown method"));
        }
    }

    /**
     * The page's full snapshot. It is sent as the "state" event and as the state.get reply.
     */
    Map<String, Object> state() {
        Map<String, Object> switches = Json.map();
        for (String ab : Abilities.ALL)
            switches.put(ab, Json.map(
                "label", Abilities.label(ab),
                "wanted", Store.wanted(activity, ab),
                "granted", Access.granted(activity, ab),
                "on", Access.on(activity, ab)));
        // The account is left empty while unlinked, so it is never shown for an old link.
        boolean linked = Store.linked(activity);
        return Json.map(
            "app", Json.map("version", Wire.APP_VERSION,
                "bridge", Bridge.VERSION,
                "android", Build.VERSION.RELEASE, "model", Build.MODEL),
            "link", Json.map("linked", linked,
                "account", linked ? Store.account(activity) : "",
                "status", Store.status == null ? "" : Store.status,
                "last_contact_ms", Store.lastContactMs),
            "switches", switches,
            "full_control", Store.fullControl(activity),
            "battery_unrestricted", flow.batteryFree(),
            // read-only observations for the page's checklist, not writable switches
            "default_assistant", flow.defaultAssistant(),
            "post_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || Access.has(activity, android.Manifest.permission.POST_NOTIFICATIONS),
            "microphone", Access.has(activity, android.Manifest.permission.RECORD_AUDIO),
            "models", models(),
            "hub", VoiceHub.state(activity),
            "voice", voiceState());
    }

    /** The on-phone voice's readiness and download progress. */
    private Map<String, Object> voiceState() {
        // If the manifest cannot be read, the size is reported as 0 instead of failing the whole
        // state.
        long total = 0;
        try { total = LocalVoice.manifest(activity).total; } catch (Exception ignored) {}
        // Download progress belongs to the voice only when the running download is the
        // "kokoro-voice" id. Otherwise done is reported as 0.
        boolean mine = "kokoro-voice".equals(ModelService.downloadingId);
        return Json.map(
            "ready", LocalVoice.ready(activity),
            "bytes", total,
            "downloading", mine,
            "done", mine ? ModelService.done : 0L,
            "error", ModelService.downloadError == null ? "" : ModelService.downloadError,
            "default_voice", LocalVoice.voiceFor(activity, null).voice);
    }

    private Map<String, Object> models() {
        List<Object> list = new ArrayList<>();
        for (ModelCatalog.Entry e : ModelService.catalog(activity)) { // never expose paths
            File file = ModelService.fileFor(activity, e);
            // A model counts as on the phone only if its file size equals the catalog size
            // exactly. A partial download counts as absent.
            boolean on = file.isFile() && file.length() == e.bytes;
            list.add(Json.map("id", e.id, "name", e.name, "repo", e.repo,
                "bytes", e.bytes, "license", e.license,
                "built_in", ModelCatalog.BUILT_IN.contains(e), "on_phone", on));
        }
        // Null fields are sent as "". A download error takes precedence over a run error.
        return Json.map(
            "wifi_only", ModelService.wifiOnly(activity),
            "downloading", ModelService.downloadingId == null ? "" : ModelService.downloadingId,
            "done", ModelService.done,
            "total", ModelService.total,
            "running", ModelService.runningId == null ? "" : ModelService.runningId,
            "phase", ModelService.runPhase == null ? "" : ModelService.runPhase,
            "error", ModelService.downloadError != null ? ModelService.downloadError
                : ModelService.runError != null ? ModelService.runError : "",
            "list", list);
    }

    /** Runs a model action after the confirm prompt (none under Full Control).
     *  Only built-in models may be downloaded or started over the bridge. */
    private void confirmModel(long id, String action, String modelId, Runnable run) {
        ModelCatalog.Entry e = ModelService.find(ModelService.catalog(activity), modelId);
        // An unknown id is refused before any prompt is shown.
        if (e == null) {
            send(Bridge.error(id, "not_found", "no such model"));
            return;
        }
        // user-added models are downloaded or started from the phone only
        if (!action.equals("remove") && !ModelCatalog.BUILT_IN.contains(e)) {
            // Remove is still allowed for models added by the user. Only download and start are
            // refused.
            send(Bridge.error(id, "native_only", "Download or start models you added yourself "
                    + "from the phone's own Models screen."));
            return;
        }
        // Full Control skips the prompt, but only after the lookup and the built-in check above.
        if (Store.fullControl(activity)) { run.run(); return; } // Full Control: no prompt
        String title, ok, text;
        switch (action) {
            case "download" -> {
                title = "Download " + e.name + "?";
                ok = "Download";
                // For example, 1,500,000,000 bytes shows as "1.5 GB". Locale.ROOT keeps the
                // decimal point whatever the phone's language.
                text = String.format(Locale.ROOT,
                    "%.1f GB from Hugging Face (%s), checked by SHA-256 before it is used.",
                    e.bytes / 1e9, e.repo) + (ModelService.wifiOnly(activity)
                    ? " Wi-Fi only." : " Mobile data is allowed.");
            }
            case "start" -> {
                title = "Start " + e.name + "?";
                ok = "Start";
                text = "It runs on this phone only, until you stop it or it is unused for 15 minutes.";
            }
            // Only "remove" reaches this branch from handle().
            default -> {
                title = "Remove " + e.name + "?";
                ok = "Remove";
                text = "Delete it from this phone? You can download it again later.";
            }
        }
        // A declined prompt always replies not_done and marks the flow cancelled.
        flow.ask(title, text, ok, run, (o, msg) -> {
            flow.cancelled();
            send(Bridge.error(id, "not_done", msg));
        });
    }

    private void modelAction(long id, String action, String modelId) {
        // The model is looked up again because the catalog may have changed while the prompt was
        // open.
        ModelCatalog.Entry e = ModelService.find(ModelService.catalog(activity), modelId);
        if (e == null) {
            send(Bridge.error(id, "not_found", "no such model"));
            return;
        }
        ModelService.send(activity, action, modelId);
        send(Bridge.ok(id, models()));
    }

    /** Deletes a model's file, stopping the model first if it is running. */
    private void removeModel(long id, String modelId) {
        ModelCatalog.Entry e = ModelService.find(ModelService.catalog(activity), modelId);
        if (e == null) {
            send(Bridge.error(id, "not_found", "no such model"));
            return;
        }
        // A running model is told to stop before its file is deleted.
        if (modelId.equals(ModelService.runningId)) ModelService.send(activity, "stop", null);
        File file = ModelService.fileFor(activity, e);
        // A file that is already missing counts as removed. Only a failed delete of an existing
        // file is an error.
        send(file.exists() && !file.delete() ? Bridge.error(id, "not_done", "Could not remove it.")
                : Bridge.ok(id, models()));
        // The state is pushed after the reply so the page sees on_phone change without asking.
        pushState();
    }

    /** Adds a model from a repo off the main thread; the reply is sent on the main thread. */
    private void addModel(long id, String repo) {
        new Thread(() -> {
            String error;
            try {
                String sha = Json.str(Json.parseObject(ModelsActivity.get(ModelCatalog.modelInfoUrl(repo))), "sha", "");
                if (!ModelCatalog.validRevision(sha)) {
                    throw new IllegalStateException("That model page was not found.");
                }
                ModelCatalog.RepoFile file = ModelCatalog.pick(
                        ModelCatalog.parseTree(ModelsActivity.get(ModelCatalog.treeUrl(repo, sha))), ModelService.MAX_MODEL_BYTES);
                if (file == null) {
                    throw new IllegalStateException("No model file on that page fits a phone (GGUF, under 4.5 GB).");
                }
                ModelService.add(activity, ModelCatalog.fromRepo(repo, sha, file));
                error = null;
            } catch (Exception ex) {
                error = ex.getMessage() == null ? "Could not add it." : ex.getMessage();
            }
            final String failure = error;
            main.post(() -> send(failure == null ? Bridge.ok(id, models()) : Bridge.error(id, "not_done", failure)));
        }, "bridge-hub").start();
    }
}
