package com.valsato.bosch.plugin.unitoken;

/**
 * Checked failure of a dongle operation, usually wrapping a TokenApiException.
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = -3177427331207735839L;

    public TokenException(String message) {
        super(message);
    }

    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
