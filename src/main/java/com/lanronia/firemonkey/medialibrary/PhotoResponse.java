package com.lanronia.firemonkey.medialibrary;

import java.util.Objects;

/**
 * Represents the result of a given photo operation.
 */
public final class PhotoResponse {

    /**
     * A null exception marks success, so isSuccessful and getException are both derived from this
     * one field.
     */
    private final Exception exception;

    private PhotoResponse(Exception exception) {
        this.exception = exception;
    }

    /**
     * Creates a failure response.
     * @param exception Exception associated with the operation
     * @return failure response
     */
    public static PhotoResponse forFailure(Exception exception) {
        // Failures must carry an exception; a null here would turn a failure into a success.
        Objects.requireNonNull(exception, "exception");
        return new PhotoResponse(exception);
    }

    /**
     * Creates a success response.
     * @return success response
     */
    public static PhotoResponse forSuccess() {
        return new PhotoResponse(null);
    }

    /**
     * Returns the Exception associated with the operation or null if it succeeded.
     * @return The Exception or null
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Indicates whether the operation succeeded.
     * @return <code>true</code> if it succeeded; <code>false</code> otherwise
     */
    public boolean isSuccessful() {
        return exception == null;
    }
}
