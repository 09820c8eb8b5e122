package org.braledex.openig.filter.oauth2.client;

/**
 * Discovery exception, thrown when a RP detects a discovery problem, that is,
 * either with the OpenID Provider Issuer or the discovery document. <br>
 *
 */
public class DiscoveryException extends Exception {

    /** Explicit Serial Version UID. */
    public static final long serialVersionUID = -1l;

    /**
     * Constructs an instance with the specified detail message and a {@code null} cause.
     *
     * @param message
     *            The detail message.
     */
    public DiscoveryException(String message) {
        // Equivalent to passing a null cause, so getCause() returns null for exceptions built this
        // way.
        this(message, null);
    }

    /**
     * Constructs an exception with specified detail message and cause. <br />
     * Note that the detail message associated with cause is not automatically incorporated into this exception's
     * detail message.
     *
     * @param message
     *            The detail message or {@code null} if unknown.
     * @param cause
     *            The chained cause, may be {@code null} if unknown.
     */
    public DiscoveryException(String message, Throwable cause) {
        // The cause's message is not copied into this message. Callers wanting both must include
        // it in the message themselves.
        super(message, cause);
    }

}
