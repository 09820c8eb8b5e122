package org.braledex.openig.filter.oauth2.client;

/** Thrown when a client cannot be registered with an authorization server. */
public class RegistrationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the detail message
     */
    public RegistrationException(final String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param message the detail message
     * @param cause the cause, may be {@code null}
     */
    public RegistrationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
