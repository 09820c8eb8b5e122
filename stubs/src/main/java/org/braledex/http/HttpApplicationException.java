// Stand-in for the outside HTTP library: the failure to start an HTTP application or client.
package org.braledex.http;

/** Thrown when an HTTP application or client cannot be started. */
public class HttpApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public HttpApplicationException(final String message) {
        super(message);
    }

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public HttpApplicationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates the exception.
     *
     * @param cause the cause
     */
    public HttpApplicationException(final Throwable cause) {
        super(cause);
    }
}
