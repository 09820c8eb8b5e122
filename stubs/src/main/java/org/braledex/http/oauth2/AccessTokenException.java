// Stand-in for the outside HTTP library (OAuth 2.0): an access token that cannot be resolved.
package org.braledex.http.oauth2;

/** Thrown when an access token cannot be resolved: unknown, expired, badly formed, or no answer. */
public class AccessTokenException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public AccessTokenException(final String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     * @param cause the cause
     */
    public AccessTokenException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
