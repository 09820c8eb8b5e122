package org.braledex.openig.filter.oauth2;

import java.util.Objects;

import org.braledex.openig.filter.oauth2.client.OAuth2ErrorException;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Segment of a context that reflects an OAuth2 failure, giving access to the OAuth2 error
 * and its root cause.
 */
public final class OAuth2FailureContext extends AbstractContext {

    /** Name of this segment. */
    public static final String NAME = "oauth2Failure";

    /** The root cause of the OAuth2 failure, never null. */
    private final OAuth2ErrorException exception;

    /**
     * Creates a context with a new segment based on parent, and containing information related to the OAuth2 error
     * response from an authorization server.
     *
     * @param parent
     *         parent context.
     * @param exception
     *         root cause as an {@link OAuth2ErrorException} exception
     * @return the newly created context
     * @throws NullPointerException
     *         if {@code exception} is {@code null}.
     */
    public static OAuth2FailureContext oauth2FailureContext(Context parent, OAuth2ErrorException exception) {
        return new OAuth2FailureContext(parent, exception);
    }

    private OAuth2FailureContext(Context parent, OAuth2ErrorException exception) {
        super(parent, NAME);
        // This enforces the non-null rule stated on the factory, because getError, getDescription
        // and getException rely on the exception being present.
        this.exception = Objects.requireNonNull(exception);
    }

    /** @return the OAuth2 error. */
    public String getError() {
        // The error and its description are read from the exception on each call rather than
        // stored, so they always match getException().
        return exception.getOAuth2Error().getError();
    }

    /** @return the OAuth2 error description. */
    public String getDescription() {
        return exception.getOAuth2Error().getErrorDescription();
    }

    /** @return the root cause of the authorization error. */
    public OAuth2ErrorException getException() {
        return exception;
    }
}
