package org.braledex.openig.model.type;

import java.util.Objects;

/**
 * May be thrown when the provided syntax is not appropriate.
 */
public class SyntaxException extends Exception {

    private static final long serialVersionUID = -5788022719354424866L;

    /**
     * The message is mandatory; a null message throws NullPointerException.
     */
    public SyntaxException(final String message) {
        super(Objects.requireNonNull(message));
    }

    /**
     * Both message and cause are mandatory, so coercion failures always carry the underlying parse
     * error.
     */
    public SyntaxException(final String message, final Throwable cause) {
        super(Objects.requireNonNull(message), Objects.requireNonNull(cause));
    }
}
