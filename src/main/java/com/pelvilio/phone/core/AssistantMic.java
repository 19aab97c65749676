package com.pelvilio.phone.core;

/**
 * One microphone, several claimants: the assistant, a standing recorder,
 * and a page claim. At most one of them holds the mic; when the holder
 * lets go, a pending callback is run so the assistant may listen again.
 * PURE: monitors only.
 */
public final class AssistantMic {

    private Object assistant;
    private Object recorder;
    private boolean page;
    private Runnable ready;

    /**
     * Opening replaces the current service and drops any pending callback, so a callback left by
     * an earlier service never runs for this one.
     */
    public synchronized void openAssistant(Object service) {
        assistant = service;
        ready = null;
    }

    public synchronized void closeAssistant(Object service) {
        // Only the service that opened may close; a late close from a replaced service is ignored.
        if (assistant == service) {
            assistant = null;
            ready = null;
        }
    }

    /** The standing recorder wants the mic. Refused while the assistant is
     *  open, another recorder holds it, or a page holds a claim. */
    public synchronized boolean tryRecorder(Object token) {
        if (assistant != null || recorder != null || page) return false;
        recorder = token;
        return true;
    }

    public synchronized boolean assistantOpen() {
        return assistant != null;
    }

    /** May this assistant open the mic right now. */
    public synchronized boolean canListen(Object token) {
        return assistant == token && recorder == null && !page;
    }

    public synchronized boolean pageClaimed() {
        return page;
    }

    /** Claims the page only while nothing else holds the mic. */
    public synchronized boolean reservePage() {
        if (recorder != null || page || assistant != null) return false;
        page = true;
        return true;
    }

    /** Frees the page claim and runs a pending callback if the assistant
     *  is still open. */
    public synchronized void releasePage() {
        page = false;
        Runnable r = ready;
        ready = null;
        // This callback runs while the monitor is held, unlike in whenReady and releasedRecorder.
        // Java monitors are reentrant, so it may call back into this object.
        if (r != null && assistant != null) r.run();
    }

    /** Runs the callback now if the mic is free for this assistant,
     *  otherwise keeps it until the current holder lets go. */
    public void whenReady(Object service, Runnable onReady) {
        synchronized (this) {
            if (assistant != service) return;
            if (recorder == null && !page) {
                // fall through and tell them right away
            } else {
                // Only one callback is kept; a later call replaces an earlier one.
                ready = onReady;
                return;
            }
        }
        // Runs outside the monitor.
        onReady.run();
    }

    public void releasedRecorder(Object token) {
        Runnable r;
        synchronized (this) {
            // Only the holder's own token releases the mic; any other token changes nothing.
            if (recorder != token) return;
            recorder = null;
            r = ready;
            ready = null;
        }
        if (r != null) r.run();
    }
}
