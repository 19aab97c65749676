/*
 * Pairs a fixed machine code, kept in error, with a human message kept by Exception, so callers
 * can branch on the code instead of the text.
 */
package com.pelvilio.phone.core;

/** A failure with a stable machine code. The message is for people; the code is for
 *  tests and for anything that needs to branch without matching English. */
public final class OpError extends Exception {
    public final String error;

    public OpError(String error, String message) {
        super(message);
        this.error = error;
    }
}
