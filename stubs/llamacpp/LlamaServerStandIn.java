/*
 * STAND-IN for llama.cpp's llama-server, which the app runs from its native library folder as
 * libllama-server.so. That engine can't be had here, so this plain program takes the same flags
 * (the ones core.LlamaServer.args gives), answers /health and /v1/chat/completions on the given
 * host and port, checks the API key, and makes its reply from the prompt. It loads no model.
 */
package llamacpp;

import com.pelvilio.phone.core.Json;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LlamaServerStandIn {
    private LlamaServerStandIn() {}

    public static void main(String[] args) throws IOException {
        Map<String, String> flags = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--no-webui")) continue;
            // Any dash-prefixed flag with a value is accepted, whereas llama-server rejects
            // unknown flags.
            if (!args[i].startsWith("-") || i + 1 >= args.length) {
                System.out.println("error: invalid argument: " + args[i]);
                System.exit(1);
            }
            flags.put(args[i], args[++i]);
        }
        String host = flags.getOrDefault("--host", "127.0.0.1");
        int port = Integer.parseInt(flags.getOrDefault("--port", "8080"));
        String key = flags.get("--api-key");
        File model = new File(flags.getOrDefault("-m", ""));
        System.out.println("main: loading model '" + model + "' (stand-in: nothing is loaded)");
        if (!model.isFile()) {
            System.out.println("error: failed to load model '" + model + "'");
            System.exit(1);
        }
        // The port opens only after the model check, so /health never gives llama-server's 503
        // loading answer.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/health", x -> answer(x, 200, Json.map("status", "ok")));
        server.createContext("/v1/chat/completions", x -> {
            if (key != null && !("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                answer(x, 401, Json.map("error", Json.map("code", 401L, "message", "Invalid API Key",
                    "type", "authentication_error")));
                return;
            }
            Map<String, Object> body = Json.parseObject(
                new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String prompt = "";
            // Only the last user message is read, and "stream" and sampling fields are ignored,
            // unlike llama-server.
            Object messages = body.get("messages");
            if (messages instanceof List) for (Object m : (List<?>) messages)
                if (m instanceof Map && "user".equals(Json.str((Map<?, ?>) m, "role", "")))
                    prompt = Json.str((Map<?, ?>) m, "content", "");
            answer(x, 200, Json.map("object", "chat.completion", "model", model.getName(),
                "choices", List.of(Json.map("index", 0L, "finish_reason", "stop",
                    "message", Json.map("role", "assistant", "content", "You said: " + prompt)))));
        });
        server.start();
        System.out.println("main: server is listening on http://" + host + ":" + port);
    }

    private static void answer(HttpExchange x, int code, Object json) throws IOException {
        byte[] out = Json.bytes(json);
        System.out.println("srv  log_server_r: " + x.getRequestMethod() + " " + x.getRequestURI() + " " + code);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }
}
