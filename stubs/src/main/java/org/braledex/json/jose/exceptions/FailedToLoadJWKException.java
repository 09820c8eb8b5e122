// Stand-in for the outside JOSE library: a JWK set that cannot be loaded.
package org.braledex.json.jose.exceptions;

/** Reports that a JWK set could not be fetched or parsed. */
public class FailedToLoadJWKException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause, may be null
     */
    public FailedToLoadJWKException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
