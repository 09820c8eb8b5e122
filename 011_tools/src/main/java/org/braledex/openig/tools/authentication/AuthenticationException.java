package org.braledex.openig.tools.authentication;

/**
 * Signals that the authentication against AM failed (and may succeed if tried again, unlike
 * {@link UnrecoverableAuthenticationException}).
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     *
     * @param message a detailed message
     */
    public AuthenticationException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with the given message and cause.
     *
     * @param message a detailed message
     * @param cause the original cause
     */
    public AuthenticationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
