/*
 * Holds the static, stateless rules for running a local llama server process and talking to it.
 * newKey produces the API key and threads produces the thread count that args puts on the command
 * line. chatBody and replyText shape the JSON sent to and read back from the address that base
 * builds.
 */
package com.pelvilio.phone.core;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/** Pure rules for the private chat server: how it is started, how calls to it are
 *  shaped, and what model files the user is allowed to pick. No Android. */
public final class LlamaServer {

    /**
     * Loopback only: both the --host flag and base use this address, so the server is never bound
     * to an outside interface.
     */
    public static final String HOST = "127.0.0.1";

    private LlamaServer() {}

    public static String newKey(SecureRandom rng) {
        // 24 random bytes encode to exactly 32 URL-safe Base64 characters, and because 24 is a
        // multiple of 3 there is nothing to pad.
        byte[] b = new byte[24];
        rng.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** Worker threads: two fewer than the cores, kept between 2 and 6. */
    public static int threads(int cores) {
        // For example, 8 cores give 6, 4 cores give 2, 3 or fewer cores still give 2, and 16 cores
        // are capped at 6.
        return Math.max(2, Math.min(6, cores - 2));
    }

    /** Only GGUF files inside the models directory may be served, and never anything
     *  that does not exist as a file. */
    public static boolean modelAllowed(File modelsDir, File candidate) {
        try {
            // Canonical paths resolve .. and symbolic links first, and the trailing separator
            // stops a sibling such as models-old from passing the prefix test for models.
            String dir = modelsDir.getCanonicalPath() + File.separator;
            String file = candidate.getCanonicalPath();
            return file.startsWith(dir)
                && file.endsWith(".gguf")
                && candidate.isFile();
        } catch (Exception e) {
            // Any failure while resolving either path counts as not allowed.
            return false;
        }
    }

    /** The flags used to start the server. */
    public static List<String> args(String binary, File m, int port,
                                     String apiKey, int threads, int context) {
        if (port < 1024 || port > 65535) throw new IllegalArgumentException("port");
        List<String> a = new ArrayList<>();
        // The binary comes first and is followed by flag and value pairs, in the order a process
        // command line expects.
        a.add(binary);
        a.add("--host"); a.add(HOST);
        a.add("--port"); a.add(Integer.toString(port));
        a.add("--api-key"); a.add(apiKey);
        a.add("-m"); a.add(m.getAbsolutePath());
        a.add("-c"); a.add(Integer.toString(context));
        a.add("-t"); a.add(Integer.toString(threads));
        a.add("--parallel"); a.add("1");
        a.add("--no-webui");
        return a;
    }

    public static String base(int port) {
        return "http://" + HOST + ":" + port;
    }

    public static String chatBody(String system, String user, int maxTokens) {
        List<Object> messages = new ArrayList<>();
        // A null or empty system prompt is left out entirely, so the messages array then holds
        // only the user turn.
        if (system != null && !system.isEmpty()) {
            messages.add(Json.map("role", "system", "content", system));
        }
        messages.add(Json.map("role", "user", "content", user));
        return Json.write(Json.map(
            "messages", messages,
            "max_tokens", (long) maxTokens,
            "stream", false,
            "temperature", 0.7,
            // Turns off the chat template's thinking mode.
            "chat_template_kwargs", Json.map("enable_thinking", false)
        ));
    }

    public static String replyText(String responseJson) {
        try {
            // Reads choices[0].message.content. An empty or non-list choices, a missing message or
            // a missing content all give null, as does any RuntimeException from parsing or from a
            // failed cast.
            Object choices = Json.parseObject(responseJson).get("choices");
            if (choices instanceof List && !((List<Object>) choices).isEmpty()) {
                Map<String, Object> message = Json.obj((Map<String, Object>) ((List<Object>) choices).get(0), "message");
                return message == null ? null : Json.str(message, "content", null);
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    /** Context size chosen from the model file's size: a model under 2 GB leaves room for 4096. */
    public static int context(long modelBytes) {
        return modelBytes < 2_000_000_000L ? 4096 : 2048;
    }
}
