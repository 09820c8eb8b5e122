package org.braledex.openig.tools.session;

/**
 * Signals that the AM session information could not be obtained, or the logout could not be performed.
 */
public class SessionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     *
     * @param message a detailed message
     */
    public SessionException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with the given message and cause.
     *
     * @param message a detailed message
     * @param cause the original cause
     */
    public SessionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
