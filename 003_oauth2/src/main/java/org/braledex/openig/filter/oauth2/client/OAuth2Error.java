package org.braledex.openig.filter.oauth2.client;

import static java.util.Objects.requireNonNull;

/** An OAuth 2.0 error: its code (such as {@code invalid_request}) and its description. */
public final class OAuth2Error {

    private final String error;
    private final String errorDescription;

    /**
     * Creates an error.
     *
     * @param error the error code
     * @param errorDescription the description, may be {@code null}
     */
    public OAuth2Error(final String error, final String errorDescription) {
        this.error = requireNonNull(error);
        this.errorDescription = errorDescription;
    }

    /** @return the error code. */
    public String getError() {
        return error;
    }

    /** @return the description, may be {@code null}. */
    public String getErrorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return errorDescription == null ? error : error + ": " + errorDescription;
    }
}
