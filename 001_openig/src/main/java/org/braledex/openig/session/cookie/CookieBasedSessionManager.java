package org.braledex.openig.session.cookie;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.Session;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.http.protocol.CookieUtils;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages {@code Session} implementations based on a local cookie store.
 */
public class CookieBasedSessionManager implements AsyncSessionManager  {

    private static final Logger logger = LoggerFactory.getLogger(CookieBasedSessionManager.class);

    private final LocalSessionStore sessionStore;

    private final CookieBuilder cookieBuilder;

    /**
     * Creates a new {@link CookieBasedSessionManager} instance.
     *
     * @param cookieBuilder
     *         The cookie builder to create the session cookie
     * @param sessionStore
     *         The session store
     */
    public CookieBasedSessionManager(final CookieBuilder cookieBuilder, final LocalSessionStore sessionStore) {
        this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
        this.sessionStore = Objects.requireNonNull(sessionStore);
    }

    /**
     * Loading never fails: a missing, unknown or expired cookie yields a fresh session with no id.
     * That session gets an id and a cookie only if something is written to it.
     */
    @Override
    public Promise<Session, NeverThrowsException> loadAsync(final Request request) {

        // Retrieve the session cookie
        final List<Cookie> sessionCookies = request.getCookies().get(cookieBuilder.getName());

        final Session session;
        if (sessionCookies == null || sessionCookies.isEmpty()) {
            session = sessionStore.createNewSession();
        } else {

            // With duplicate cookies only the first is looked up. If it is unknown, a new session
            // is returned even if a later cookie would have matched.
            if (sessionCookies.size() > 1) {
                logger.warn("More than one session cookie found. "
                        + "First one will be used, the others will be ignored");
            }

            final String cookieValue = sessionCookies.get(0).getValue();
            session = sessionStore.getSession(cookieValue)
                                  .orElseGet(sessionStore::createNewSession);
        }

        return Promises.newResultPromise(session);
    }

    @Override
    public Promise<Void, IOException> saveAsync(final Session session, final Response response) {

        // ensures that the session sent through response is of the supported type
        if (session instanceof TrackedSession) {
            final TrackedSession sessionToSave = (TrackedSession) session;

            // Skip if no data present in the session objects
            if (sessionToSave.usedOnce()) {

                // Add the session id to the cookie response
                final boolean newlyCreated = sessionToSave.id() == null;
                // The id must be read before saving, because saveSession assigns one to a new
                // session. Checking afterwards would never send the cookie.
                sessionStore.saveSession(sessionToSave);
                // Existing sessions keep the cookie the client already holds, so it is not
                // re-sent.
                if (newlyCreated) {
                    CookieUtils.addCookieInResponse(response,
                                                    cookieBuilder.build()
                                                                 .setValue(sessionToSave.id()));
                }
            }
        } else {
            // Other Session types are neither stored nor rejected, and the save still completes
            // successfully.
            logger.debug("Session found is not in the supported type. Ignoring.");
        }
        return Promises.newVoidResultPromise();
    }
}
