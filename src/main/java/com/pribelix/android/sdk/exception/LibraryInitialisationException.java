package com.pribelix.android.sdk.exception;

/**
 * Unchecked, so callers of the library need not declare it.
 */
public class LibraryInitialisationException extends RuntimeException {
    public LibraryInitialisationException(String message) {
        super(message);
    }
}
