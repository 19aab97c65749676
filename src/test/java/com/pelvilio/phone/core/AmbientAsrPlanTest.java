package com.pelvilio.phone.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import org.junit.Test;

public class AmbientAsrPlanTest {
    private static final String SHA = "ab".repeat(32);

    @Test
    public void shippedManifestNamesTheRecognizerFilesWithPinnedHttpsUrls() throws Exception {
        AmbientAsrPlan.Manifest m = AmbientAsrPlan.manifest(new String(Files.readAllBytes(
                Paths.get("src/main/assets/ambient-asr-manifest.json")), StandardCharsets.UTF_8));
        List<String> paths = new ArrayList<>();
        long sum = 0;
        for (AmbientAsrPlan.File f : m.files) {
            paths.add(f.path);
            sum += f.bytes;
            assertTrue(ModelDownload.allowedUrl(m.url(f)));
            assertTrue(m.url(f).matches("https://huggingface\\.co/[^/]+/[^/]+/resolve/[0-9a-f]{40}/"
                    + Pattern.quote(f.path)));
        }
        // The names AmbientAsr.ifReady hands to the recognizer.
        assertTrue(paths.containsAll(Arrays.asList("encoder-epoch-99-avg-1.int8.onnx",
                "decoder-epoch-99-avg-1.onnx", "joiner-epoch-99-avg-1.int8.onnx", "tokens.txt")));
        assertEquals(sum, m.total);
        assertFalse(paths.contains(m.marker()));
        long need = AmbientAsrPlan.spaceNeeded(m);
        assertTrue(need > sum && need <= sum + 4096L * (m.files.size() + 1));
        assertEquals(0, need % 4096);
    }

    private static String one(String path, long bytes, String sha) {
        return "{\"repo\":\"owner/model\",\"revision\":\"" + "c".repeat(40) + "\",\"files\":["
                + "{\"path\":\"tokens.txt\",\"bytes\":5,\"sha256\":\"" + SHA + "\"},"
                + "{\"path\":\"" + path + "\",\"bytes\":" + bytes + ",\"sha256\":\"" + sha + "\"}]}";
    }

    @Test
    public void unsafeOrIncompleteManifestsAreRefused() {
        assertEquals(2, AmbientAsrPlan.manifest(one("a.onnx", 7, SHA)).files.size());
        for (String bad : new String[] {
                one("../a.onnx", 7, SHA), one("dir/a.onnx", 7, SHA), one(".verified-x", 7, SHA),
                one("tokens.txt", 7, SHA), one("a.onnx", 0, SHA), one("a.onnx", 7, "AB".repeat(32)),
                one("a.onnx", 7, SHA).replace("c".repeat(40), "main"),
                one("a.onnx", 7, SHA).replace("owner/model", "../x"),
                "{\"repo\":\"owner/model\",\"revision\":\"" + "c".repeat(40) + "\",\"files\":[]}",
                "[1]"}) {
            try {
                AmbientAsrPlan.manifest(bad);
                fail(bad);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }
}
