// Stand-in for the outside JOSE library: a JWT string that cannot be parsed back.
package org.braledex.json.jose.exceptions;

/** Thrown when a compact JWT cannot be reconstructed. */
public class JwtReconstructionException extends JwtRuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public JwtReconstructionException(final String message) {
        super(message);
    }

    /**
     * Creates an exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public JwtReconstructionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
