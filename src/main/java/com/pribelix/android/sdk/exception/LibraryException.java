package com.pribelix.android.sdk.exception;

/**
 * Unchecked, so callers of the library need not declare it.
 */
public class LibraryException extends RuntimeException {
    public LibraryException(String message) {
        super(message);
    }
}
