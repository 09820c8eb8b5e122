package org.braledex.openig.el;

/**
 * Thrown when an expression cannot be compiled.
 */
public class ExpressionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with a message.
     *
     * @param message the message
     */
    public ExpressionException(final String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message the message
     * @param cause the cause
     */
    public ExpressionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
