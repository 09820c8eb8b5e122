package org.braledex.openig.tools.session;

import java.util.Optional;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Service for the session management.
 */
public interface SessionService {

    /**
     * Fetches the session info for the given SSO token.
     *
     * @param context
     *         the request context
     * @param ssoToken
     *         the identifier of which we want to get the session info
     * @return {@code Promise<Optional<SessionInfo>, SessionException>} the found session info,
     * an Optional empty value if session info is not found.
     */
    Promise<Optional<SessionInfo>, SessionException> getSessionInfo(Context context, String ssoToken);

    /**
     * Log out the session match to the specified SSO token from the session service.
     *
     * @param context
     *         the request context
     * @param ssoToken
     *         the sso token
     * @return a {@code Promise} completed when the logout is done.
     */
    Promise<Void, SessionException> logout(Context context, String ssoToken);
}
