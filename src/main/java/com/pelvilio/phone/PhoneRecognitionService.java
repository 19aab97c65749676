/*
 * Serves speech recognition by creating a recognizer through Recognizers.create on each start and
 * relaying its listener callbacks to the caller's Callback. The field real holds at most one
 * recognizer: a new start, an error, final results, cancel and destroy each release it. Every call
 * back to the caller goes through safe.
 */
package com.pelvilio.phone;

/**
 * Recognition service that delegates to the phone's own recognizer (created by
 * Recognizers) and relays its callbacks to the caller.
 */
public final class PhoneRecognitionService extends android.speech.RecognitionService {

    private android.speech.SpeechRecognizer real;

    @Override protected void onStartListening(android.content.Intent intent, Callback cb) {
        // Releasing first keeps a second start from leaving the earlier recognizer running.
        release();
        android.speech.SpeechRecognizer r = Recognizers.create(this);
        real = r;
        // A null recognizer is reported as ERROR_RECOGNIZER_BUSY, and nothing starts listening.
        if (r == null) { safe(() -> cb.error(android.speech.SpeechRecognizer.ERROR_RECOGNIZER_BUSY)); return; }
        r.setRecognitionListener(new android.speech.RecognitionListener() {
            public void onReadyForSpeech(android.os.Bundle p) { safe(() -> cb.readyForSpeech(p)); }
            public void onBeginningOfSpeech() { safe(cb::beginningOfSpeech); }
            public void onRmsChanged(float v) { safe(() -> cb.rmsChanged(v)); }
            public void onBufferReceived(byte[] b) { safe(() -> cb.bufferReceived(b)); }
            public void onEndOfSpeech() { safe(cb::endOfSpeech); }
            // An error or final results end the request, so the recognizer is released after the
            // caller hears of it; partial results keep it alive.
            public void onError(int e) { safe(() -> cb.error(e)); release(); }
            public void onResults(android.os.Bundle p) { safe(() -> cb.results(p)); release(); }
            public void onPartialResults(android.os.Bundle p) { safe(() -> cb.partialResults(p)); }
            public void onEvent(int t, android.os.Bundle p) {}
        });
        r.startListening(intent);
    }

    @Override protected void onStopListening(Callback cb) {
        // Stopping only asks the recognizer to finish; real is kept so its final results or error
        // still reach the caller and release it.
        android.speech.SpeechRecognizer r = real;
        if (r != null) r.stopListening();
    }

    @Override protected void onCancel(Callback cb) { release(); }

    @Override public void onDestroy() { release(); super.onDestroy(); }

    private void release() {
        // Clearing real before cancelling means a later release, such as onDestroy after onError,
        // finds null and does nothing.
        android.speech.SpeechRecognizer r = real;
        real = null;
        if (r != null) {
            try { r.cancel(); r.destroy(); }
            catch (RuntimeException ignored) {}
        }
    }

    /** A dead caller must not crash the service. */
    private interface Call { void run() throws android.os.RemoteException; }
    private static void safe(Call c) {
        try { c.run(); } catch (android.os.RemoteException | RuntimeException ignored) {}
    }
}
