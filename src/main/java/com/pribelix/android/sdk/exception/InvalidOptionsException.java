package com.pribelix.android.sdk.exception;

/**
 * Unchecked, so callers of the library need not declare it.
 */
public class InvalidOptionsException extends RuntimeException {
    public InvalidOptionsException(String message) {
        super(message);
    }
}
