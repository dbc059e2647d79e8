package com.misarel.gsp.android.exception;

/**
 * Checked exception of the gsp environment, e.g. a second or failed environment setup.
 */
public class GspException extends Exception {

    public GspException(String message) {
        super(message);
    }
}
