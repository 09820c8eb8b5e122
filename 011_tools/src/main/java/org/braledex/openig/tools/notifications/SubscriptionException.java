package org.braledex.openig.tools.notifications;

/**
 * Signals that a topic could not be subscribed to, or unsubscribed from.
 */
public class SubscriptionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message and cause.
     *
     * @param message a detailed message
     * @param cause the original cause
     */
    public SubscriptionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
