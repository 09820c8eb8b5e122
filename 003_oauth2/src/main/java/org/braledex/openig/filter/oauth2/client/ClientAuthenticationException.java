package org.braledex.openig.filter.oauth2.client;

/** In case something went wrong during client authentication. */
public class ClientAuthenticationException extends Exception {

    /**
     * Fixed so serialized instances stay compatible, since Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a new {@link ClientAuthenticationException}.
     * @param message the exception message.
     * @param cause the exception cause.
     */
    public ClientAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
