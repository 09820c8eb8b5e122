package org.braledex.openig.tools.authentication;

/**
 * Unrecoverable authentication exception meaning that re-attempting to authenticate is useless as it should lead to
 * the same error.
 */
public class UnrecoverableAuthenticationException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    /**
     * Create a new UnrecoverableAuthenticationException with the specialized detailed message.
     * @param message A detailed message
     */
    public UnrecoverableAuthenticationException(String message) {
        super(message);
    }

    /**
     * Create a new UnrecoverableAuthenticationException with the specialized detailed message and the given cause.
     * @param message A detailed message
     * @param cause   Original cause for this exception
     */
    public UnrecoverableAuthenticationException(final String message, final Throwable cause) {
        // FallbackAuthenticationService switches to its secondary service on this subtype.
        // AuthenticatorAuthenticationService.fail rethrows it unwrapped so the type is kept.
        super(message, cause);
    }

}
