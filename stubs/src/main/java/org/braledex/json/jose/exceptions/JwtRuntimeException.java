// Stand-in for the outside JOSE library: the unchecked failure of a JWT operation.
package org.braledex.json.jose.exceptions;

/** Thrown when a JWT cannot be built, parsed, signed or encrypted. */
public class JwtRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public JwtRuntimeException(final String message) {
        super(message);
    }

    /**
     * Creates an exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public JwtRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
