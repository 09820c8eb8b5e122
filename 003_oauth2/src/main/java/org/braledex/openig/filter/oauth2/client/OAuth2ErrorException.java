package org.braledex.openig.filter.oauth2.client;

/** Thrown when an OAuth 2.0 exchange fails; it carries the {@link OAuth2Error}. */
public class OAuth2ErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final OAuth2Error error;

    /**
     * Creates the exception.
     *
     * @param error the error code, such as {@code invalid_request}
     * @param description the description
     */
    public OAuth2ErrorException(final String error, final String description) {
        this(error, description, null);
    }

    /**
     * Creates the exception.
     *
     * @param error the error code
     * @param description the description
     * @param cause the cause, may be {@code null}
     */
    public OAuth2ErrorException(final String error, final String description, final Throwable cause) {
        super(description, cause);
        this.error = new OAuth2Error(error, description);
    }

    /** @return the OAuth 2.0 error. */
    public OAuth2Error getOAuth2Error() {
        return error;
    }
}
