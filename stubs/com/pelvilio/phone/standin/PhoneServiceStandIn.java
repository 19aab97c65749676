/*
 * STAND-IN for the phone service (the server that pairs phones and sends them assistants'
 * requests), which can't be had here. A small HTTP server on 127.0.0.1 that answers the calls
 * core.Wire makes: /pair, /poll, /result, /clip, /unlink and /assistant/ask, ask-dot, wait and stop.
 * Point the app at it with Store's "base" setting (http://127.0.0.1:<port>).
 * Run: java -cp target/classes com.pelvilio.phone.standin.PhoneServiceStandIn [port]
 * then type "code K7QM2XRD", "queue <tool> <json args>", "dot on", "dot off" or "results" on its input.
 */
package com.pelvilio.phone.standin;

import com.pelvilio.phone.core.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/** The phone service stand-in. Every method is safe to call from tests while it serves. */
public final class PhoneServiceStandIn {

    /** The longest a /poll is held open waiting for a request. */
    static final long HOLD_MS = 2000;

    /** One linked phone. */
    static final class Phone {
        final String deviceId, account;
        final List<Map<String, Object>> queue = new ArrayList<>();
        Map<String, Object> lastState;
        int polls;
        Phone(String deviceId, String account) { this.deviceId = deviceId; this.account = account; }
    }

    private final HttpServer server;
    private final Map<String, String> codes = new LinkedHashMap<>();       // code -> account
    private final Map<String, Phone> phones = new LinkedHashMap<>();      // token -> phone
    private final Map<String, Phone> handedOut = new LinkedHashMap<>();   // request id -> phone
    private final Map<String, Map<String, Object>> results = new LinkedHashMap<>();
    private final List<Map<String, Object>> clips = new ArrayList<>();
    private final Map<String, Map<String, Object>> turns = new LinkedHashMap<>();
    private final List<String> asked = new ArrayList<>(), askedDot = new ArrayList<>();
    /** Whether the linked phones have Dot, as their poll replies say; null says nothing. */
    private Boolean dot;

    public PhoneServiceStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL to store as the app's "base" setting. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Accepts this code once, linking to the given account. */
    public synchronized void addCode(String code, String account) { codes.put(code, account); }

    /** Grants Dot to the linked phones, or takes it back, from their next poll reply on. */
    public synchronized void dot(boolean on) { dot = on; }

    /** Queues a request for the linked phone with this device id; returns its id. */
    public synchronized String queue(String deviceId, String tool, Map<String, Object> args) {
        for (Phone p : phones.values()) {
            if (!p.deviceId.equals(deviceId)) continue;
            String id = "req_" + UUID.randomUUID().toString().substring(0, 8);
            p.queue.add(Json.map("id", id, "tool", tool, "args", args));
            notifyAll();
            return id;
        }
        throw new IllegalArgumentException("no linked phone " + deviceId);
    }

    /** The body the phone posted to /result for this request, or null while none came. */
    public synchronized Map<String, Object> result(String id) { return results.get(id); }

    public synchronized List<Map<String, Object>> clips() { return new ArrayList<>(clips); }

    /** The texts asked through /assistant/ask and /assistant/ask-dot. */
    public synchronized List<String> asked() { return new ArrayList<>(asked); }

    /** The texts of those that came through /assistant/ask-dot. */
    public synchronized List<String> askedDot() { return new ArrayList<>(askedDot); }

    /** How many times this phone polled, and the state it sent last. */
    public synchronized int polls(String deviceId) {
        Phone p = find(deviceId);
        return p == null ? 0 : p.polls;
    }

    public synchronized Map<String, Object> lastState(String deviceId) {
        Phone p = find(deviceId);
        return p == null ? null : p.lastState;
    }

    public synchronized boolean linked(String deviceId) { return find(deviceId) != null; }

    /** Unlinks the phone from the service's side: its next call gets 401. */
    public synchronized void forget(String deviceId) { phones.values().remove(find(deviceId)); }

    private Phone find(String deviceId) {
        for (Phone p : phones.values()) if (p.deviceId.equals(deviceId)) return p;
        return null;
    }

    // --- the calls ---

    private void serve(HttpExchange x) throws IOException {
        try {
            Map<String, Object> body;
            try {
                String text = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                body = text.trim().isEmpty() ? Json.map() : Json.parseObject(text);
            } catch (RuntimeException e) {
                reply(x, 400, Json.map("error", "bad_request", "message", "Not JSON."));
                return;
            }
            String path = x.getRequestURI().getPath();
            if (!"POST".equals(x.getRequestMethod())) {
                reply(x, 405, Json.map("error", "bad_request", "message", "POST only."));
                return;
            }
            if (path.equals("/pair")) { reply(x, 200, pair(x, body)); return; }
            String auth = x.getRequestHeaders().getFirst("Authorization");
            Phone phone;
            synchronized (this) {
                phone = auth != null && auth.startsWith("Bearer ") ? phones.get(auth.substring(7)) : null;
            }
            if (phone == null) {
                reply(x, 401, Json.map("error", "unlinked", "message", "This phone is not linked."));
                return;
            }
            switch (path) {
                case "/poll" -> reply(x, 200, poll(phone, body));
                case "/result" -> result(x, phone, body);
                case "/clip" -> reply(x, 200, clip(body));
                case "/unlink" -> reply(x, 200, unlink(auth.substring(7)));
                case "/assistant/ask", "/assistant/ask-dot" ->
                    reply(x, 200, ask(Json.str(body, "text", ""),
                            path.endsWith("-dot") ? "dot" : Json.str(body, "thread_id", null)));
                case "/assistant/wait", "/assistant/stop" -> turn(x, path.endsWith("stop"), body);
                default -> reply(x, 404, Json.map("error", "not_found", "message", "No such call."));
            }
        } catch (Exception e) {
            reply(x, 500, Json.map("error", "failed", "message", String.valueOf(e)));
        }
    }

    private synchronized Map<String, Object> pair(HttpExchange x, Map<String, Object> body) throws IOException {
        String account = codes.remove(Json.str(body, "code", ""));
        if (account == null) {
            reply(x, 400, Json.map("error", "bad_code", "message", "That code is not valid or was used already."));
            return null;
        }
        String token = UUID.randomUUID().toString();
        Phone p = new Phone("dev_" + UUID.randomUUID().toString().substring(0, 8), account);
        phones.put(token, p);
        return Json.map("token", token, "device_id", p.deviceId, "account", account, "poll_wait", 25);
    }

    /** Holds the poll until a request is queued or the wait (at most HOLD_MS) passes. */
    private synchronized Map<String, Object> poll(Phone p, Map<String, Object> body) throws InterruptedException {
        p.polls++;
        p.lastState = Json.obj(body, "state");
        long until = System.currentTimeMillis() + Math.min(HOLD_MS, Json.num(body, "wait", 0) * 1000);
        while (p.queue.isEmpty() && System.currentTimeMillis() < until) {
            wait(Math.max(1, until - System.currentTimeMillis()));
        }
        List<Object> out = new ArrayList<>(p.queue);
        for (Map<String, Object> r : p.queue) handedOut.put(Json.str(r, "id", ""), p);
        p.queue.clear();
        Map<String, Object> reply = Json.map("requests", out);
        if (dot != null) reply.put("dot", dot);
        return reply;
    }

    private void result(HttpExchange x, Phone p, Map<String, Object> body) throws IOException {
        String id = Json.str(body, "id", "");
        synchronized (this) {
            // A result for a request this phone was not handed, or one answered already, is gone.
            if (handedOut.get(id) != p) {
                reply(x, 410, Json.map("error", "gone", "message", "No such request is waiting."));
                return;
            }
            handedOut.remove(id);
            results.put(id, body);
        }
        reply(x, 200, Json.map());
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> clip(Map<String, Object> body) {
        Object items = body.get("items");
        int n = 0;
        if (items instanceof List<?> l) {
            for (Object o : l) if (o instanceof Map) { clips.add((Map<String, Object>) o); n++; }
        }
        return Json.map("kept", n);
    }

    private synchronized Map<String, Object> unlink(String token) {
        phones.remove(token);
        return Json.map();
    }

    /** A turn whose reply is made from the text asked. */
    private synchronized Map<String, Object> ask(String text, String thread) {
        asked.add(text);
        if ("dot".equals(thread)) askedDot.add(text);
        String turn = "turn_" + UUID.randomUUID().toString().substring(0, 8);
        String tid = thread == null ? "thr_" + UUID.randomUUID().toString().substring(0, 8) : thread;
        turns.put(turn, Json.map("status", "done", "reply", "You asked: " + text + "."));
        return Json.map("turn_id", turn, "thread_id", tid);
    }

    private void turn(HttpExchange x, boolean stop, Map<String, Object> body) throws IOException {
        Map<String, Object> t;
        synchronized (this) {
            t = turns.get(Json.str(body, "turn_id", ""));
            if (t != null && stop) t.put("status", "stopped");
        }
        if (t == null) { reply(x, 404, Json.map("error", "not_found", "message", "No such turn.")); return; }
        boolean seen = Json.num(body, "after_seq", 0) >= 1;
        reply(x, 200, stop ? Json.map("status", t.get("status"))
                : Json.map("status", t.get("status"), "reply", seen ? "" : t.get("reply"), "next_seq", 1));
    }

    private static void reply(HttpExchange x, int status, Map<String, Object> body) throws IOException {
        if (body == null) return; // already answered
        byte[] out = Json.bytes(body);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    public static void main(String[] args) throws Exception {
        PhoneServiceStandIn s = new PhoneServiceStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        System.out.println("phone service stand-in at " + s.base());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            try {
                switch (w[0]) {
                    case "code" -> { s.addCode(w[1], "owner@127.0.0.1"); System.out.println("code " + w[1] + " accepted once"); }
                    case "queue" -> {
                        String dev;
                        synchronized (s) { dev = s.phones.isEmpty() ? "" : new ArrayList<>(s.phones.values()).get(s.phones.size() - 1).deviceId; }
                        System.out.println(s.queue(dev, w[1], w.length > 2 ? Json.parseObject(w[2]) : Json.map()));
                    }
                    case "dot" -> { s.dot("on".equals(w[1])); System.out.println("dot " + ("on".equals(w[1]) ? "granted" : "taken back")); }
                    case "results" -> { synchronized (s) { System.out.println(Json.write(s.results)); } }
                    default -> System.out.println("commands: code <CODE> | queue <tool> <json args> | dot on|off | results");
                }
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
    }
}
