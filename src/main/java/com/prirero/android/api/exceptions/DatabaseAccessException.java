/*
 * Checked exception for a database that could not be opened or created, with or without the
 * underlying cause.
 */
package com.prirero.android.api.exceptions;

/**
 * A database could not be opened or created, locally or on a server.
 */
public class DatabaseAccessException extends Exception {

    private static final long serialVersionUID = -2736915260413327413L;

    public DatabaseAccessException(String message) {
        super(message);
    }

    public DatabaseAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
