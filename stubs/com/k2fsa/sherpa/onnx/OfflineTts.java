package com.k2fsa.sherpa.onnx;

import java.io.File;

// Stand-in for the native sherpa-onnx speech engine, which cannot be had here: text-to-speech.
// It loads the Kokoro model the config names (or else the Kitten one) only to check that its
// files are there, and speaks in silence: the audio lasts as long as the text would take to say
// (0.3 s plus 65 ms a character, divided by the speed) at the model's 24 kHz.
public class OfflineTts {
    private static final int RATE = 24000;

    public OfflineTts(OfflineTtsConfig config) {
        OfflineTtsKokoroModelConfig k = config.model.kokoro;
        OfflineTtsKittenModelConfig t = config.model.kitten;
        String[] files = !k.model.isEmpty() ? new String[] {k.model, k.voices, k.tokens}
                : new String[] {t.model, t.voices, t.tokens};
        for (String p : files) {
            if (!new File(p).isFile()) throw new IllegalArgumentException("model file not found: " + p);
        }
        String data = !k.model.isEmpty() ? k.dataDir : t.dataDir;
        if (!data.isEmpty() && !new File(data).isDirectory())
            throw new IllegalArgumentException("data folder not found: " + data);
    }

    /** @param sid the speaker (voice) number; @param speed 1 is normal, 2 twice as fast. */
    public GeneratedAudio generate(String text, int sid, float speed) {
        String s = text.trim();
        double seconds = s.isEmpty() ? 0 : (0.3 + 0.065 * s.length()) / (speed > 0 ? speed : 1);
        return new GeneratedAudio(new float[(int) Math.round(seconds * RATE)], RATE);
    }
}
