// Stand-in for the outside secrets library: no secret could be found or built for a purpose.
package org.braledex.secrets;

/** Thrown when no secret satisfies a purpose, or when a secret cannot be built or exported. */
public class NoSuchSecretException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception for a purpose that no secret satisfies.
     *
     * @param purpose the purpose
     */
    public NoSuchSecretException(final Purpose<?> purpose) {
        super("No secret found for purpose " + purpose);
    }

    /**
     * Creates the exception with a message.
     *
     * @param message the message
     */
    public NoSuchSecretException(final String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public NoSuchSecretException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
