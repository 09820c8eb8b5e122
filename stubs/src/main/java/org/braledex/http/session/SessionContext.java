// Stand-in for the outside HTTP library: the context giving a request its session.
package org.braledex.http.session;

import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;

/** The context giving a request the session of its client. */
public final class SessionContext extends AbstractContext {

    private final Session session;

    /**
     * Creates the context.
     *
     * @param parent the parent context
     * @param session the session
     */
    public SessionContext(final Context parent, final Session session) {
        super(parent, "session");
        this.session = session;
    }

    /**
     * Returns the session.
     *
     * @return the session
     */
    public Session getSession() {
        return session;
    }
}
