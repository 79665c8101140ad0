/*
 * Checked exception for a failed document operation; callers that catch IOException also catch it.
 */
package com.prirero.android.api.exceptions;

import java.io.IOException;

/**
 * A document operation failed (not found, conflict...). An IOException, so it goes through the
 * methods that declare IOException, while callers can still catch it on its own.
 */
public class DatabaseOperationException extends IOException {

    private static final long serialVersionUID = 5618902378254410652L;

    public DatabaseOperationException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause, so its stack trace stays attached to this one.
     */
    public DatabaseOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
