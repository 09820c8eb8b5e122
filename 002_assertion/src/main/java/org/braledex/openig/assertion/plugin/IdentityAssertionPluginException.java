package org.braledex.openig.assertion.plugin;

/**
 * Indicates an issue occurred during the identity assertion plugin processing step.
 */
public final class IdentityAssertionPluginException extends Exception {

    /** Required for serialization of exception. */
    private static final long serialVersionUID = -1L;

    /**
     * Creates an exception with a message.
     *
     * @param message
     *         the exception message.
     */
    public IdentityAssertionPluginException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and associated cause.
     *
     * @param message
     *         the exception message.
     * @param cause
     *         the cause.
     */
    public IdentityAssertionPluginException(final String message, final Exception cause) {
        // The cause is typed as Exception, so an Error cannot be attached through this
        // constructor.
        super(message, cause);
    }

    /**
     * Creates an exception with a cause.
     *
     * @param cause the cause.
     */
    public IdentityAssertionPluginException(final Exception cause) {
        // Following Throwable(Throwable), the message becomes the cause's toString().
        super(cause);
    }
}
