package com.valsato.dart2.framework.plugins.exceptions;

/**
 * Thrown by a token plug-in whose dongle cannot be initialized or released.
 */
public class TokenInitializationException extends Exception {

    private static final long serialVersionUID = 4650327812416622190L;

    public TokenInitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
