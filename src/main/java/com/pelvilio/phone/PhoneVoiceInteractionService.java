package com.pelvilio.phone;

/**
 * The system-facing voice-interaction service: together with
 * {@link PhoneVoiceInteractionSessionService} it lets this app be the phone's
 * default assistant.
 */
public final class PhoneVoiceInteractionService extends android.service.voice.VoiceInteractionService {
    /** The live service instance while Android has it bound. */
    static volatile PhoneVoiceInteractionService instance;

    @Override public void onReady() {
        super.onReady();
        // The instance is published only after super.onReady() has run.
        instance = this;
        Diag.i("voice-service ready", "");
    }

    /**
     * The instance is cleared before super.onShutdown(), so it is never seen while shutting down.
     */
    @Override public void onShutdown() { instance = null; super.onShutdown(); }
}
