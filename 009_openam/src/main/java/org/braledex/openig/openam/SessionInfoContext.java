package org.braledex.openig.openam;

import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/**
 * Holds the AM session information that {@link SessionInfoFilter} found for the request's SSO token.
 */
public class SessionInfoContext extends AbstractContext {

    /** Name used to retrieve this context in the whole route. */
    public static final String NAME = "sessionInfo";

    private final SessionInfo sessionInfo;

    /**
     * Creates a new context.
     *
     * @param parent the parent context
     * @param sessionInfo the session information, {@code null} when AM knows no session for the token
     */
    SessionInfoContext(final Context parent, final SessionInfo sessionInfo) {
        super(parent, NAME);
        this.sessionInfo = sessionInfo;
    }

    /**
     * Returns the session information.
     *
     * @return the session information, {@code null} when AM knows no session for the token
     */
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns the user name of the session.
     *
     * @return the user name, {@code null} when there is no session
     */
    public String getUsername() {
        return sessionInfo == null ? null : sessionInfo.getUsername();
    }
}
