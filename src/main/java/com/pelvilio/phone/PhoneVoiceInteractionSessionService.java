package com.pelvilio.phone;

/**
 * Creates the session when the assist gesture fires; {@link Session} opens
 * {@link AssistActivity} and finishes.
 */
public final class PhoneVoiceInteractionSessionService extends android.service.voice.VoiceInteractionSessionService {
    @Override public android.service.voice.VoiceInteractionSession
            onNewSession(android.os.Bundle args) { return new Session(this); }

    private static final class Session extends android.service.voice.VoiceInteractionSession {
        Session(android.content.Context context) { super(context); }

        @Override public void onShow(android.os.Bundle args, int flags) {
            super.onShow(args, flags);
            android.content.Intent intent = new android.content.Intent(
                getContext(), AssistActivity.class);
            // startAssistantActivity is the preferred path; a plain context
            // launch is the fallback if it fails.
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The show arguments are passed on to AssistActivity as extras when there are any.
            if (args != null) intent.putExtras(args);
            // If startAssistantActivity throws, the same intent is started from the session's
            // context.
            try { startAssistantActivity(intent); }
            catch (Throwable opening) { getContext().startActivity(intent); }
            // The session finishes right after launching, whichever path opened the activity.
            finish(); // AssistActivity takes over
        }
    }
}
