package org.braledex.openig.filter.oauth2.client;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.AbstractContext;
import org.braledex.services.context.Context;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A context which provides a convenient API to read, update and save a session dedicated for OAuth2 Client runtime.
 *
 * <p>If none is available, a new session will be created with the given <code>oAuth2SessionKey</code>.
 *
 * <p><strong>Warning: NOT THREAD-SAFE !!</strong>
 */
public class OAuth2SessionContext extends AbstractContext {

    private static final Logger logger = LoggerFactory.getLogger(OAuth2SessionContext.class);
    private final Clock clock;
    private final SessionContext sessionContext;
    private final String sessionKey;
    private OAuth2Session session;

    @VisibleForTesting
    OAuth2SessionContext(Context parent, Clock clock, String sessionKey) {
        this(parent, clock, sessionKey, null);
    }

    /**
     * Build an OAuth2SessionContext from the given {@link Context}.
     */
    @VisibleForTesting
    OAuth2SessionContext(Context parent, Clock clock, String expectedSessionKey, String fallbackSessionKey) {
        super(parent, "oauth2Session");
        this.sessionContext = asContext(SessionContext.class);
        this.clock = Objects.requireNonNull(clock);
        this.sessionKey = Objects.requireNonNull(expectedSessionKey);

        try {
            // A stored session that cannot be parsed does not fail the request. It is replaced by
            // a new empty session, and the next save overwrites the bad entry under the expected
            // key.
            this.session = lookupSession(clock, expectedSessionKey, fallbackSessionKey).orElse(null);
        } catch (OAuth2ErrorException e) {
            logger.warn("Failed to build OAuth2 Session, starting a new empty one", e);
            this.session = OAuth2Session.stateNew(clock);
        }
    }

    /** @return A {@link OAuth2Session} if present in the request context, empty otherwise. */
    public Optional<OAuth2Session> findSession() {
        return Optional.ofNullable(session);
    }

    /** @return A {@link OAuth2Session} if present, otherwise a new empty one. */
    public OAuth2Session findOrCreateSession() {
        return findSession().orElseGet(() -> {
            OAuth2Session newSession = OAuth2Session.stateNew(clock);
            // The new session is recorded here so that save persists it even if the caller never
            // calls updateSession.
            updateSession(newSession);
            return newSession;
        });
    }

    /** Updates the {@link OAuth2Session} associated with this OAuth2 authorization flow. */
    public void updateSession(OAuth2Session newSession) {
        this.session = newSession;
    }

    /** Clears the {@link OAuth2Session} associated with this OAuth2 authorization flow. */
    public void clearSession() {
        session = null;
    }

    /** Save the session if present in the request context, remove the stored session otherwise. */
    void save() {
        // A null session deletes the stored entry, so clearSession followed by save removes the
        // session from the HTTP session.
        if (session != null) {
            saveSession(session, sessionKey);
        } else {
            removeSession(sessionKey);
        }
    }

    /**
     * Retrieves an {@link OAuth2Session} instance from the given {@link Context}.
     *
     * If the session was saved under the fallback key, it is reloaded and saved using the expected key.
     *
     * @throws OAuth2ErrorException Failed to build OAuth2Session from stored session
     *
     */
    private Optional<OAuth2Session> lookupSession(Clock clock, String expectedSessionKey, String fallbackSessionKey)
            throws OAuth2ErrorException {

        return Optional.ofNullable(findOrSwapSession(sessionContext.getSession(), expectedSessionKey,
                fallbackSessionKey))
                .map(LambdaExceptionUtils.rethrowFunction(content -> {
                    try {
                        return OAuth2Session.fromJson(clock, new JsonValue(content));
                    } catch (Throwable t) {
                        throw rethrow(t);
                    }
                }));
    }

    /**
     * The expected key always wins. Only when nothing is stored there and a fallback key is given
     * is the fallback entry moved to the expected key. Returns null when neither key holds
     * anything.
     */
    private Object findOrSwapSession(Session chfSession, String expectedSessionKey, String fallbackSessionKey) {
        Object sessionJson = chfSession.get(expectedSessionKey);
        if (sessionJson != null) {
            return sessionJson;
        }
        if (fallbackSessionKey != null) {
            // The entry is removed rather than read, so after the move it lives only under the
            // expected key and is not found twice.
            sessionJson = chfSession.remove(fallbackSessionKey);
            if (sessionJson != null) {
                chfSession.put(expectedSessionKey, sessionJson);
            }
        }
        return sessionJson;
    }

    private void removeSession(String sessionKey) {
        sessionContext.getSession().remove(sessionKey);
    }

    private void saveSession(OAuth2Session session, String sessionKey) {
        sessionContext.getSession().put(sessionKey, session.toJson().getObject());
    }

    // Rethrows any throwable without having to declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast never fails and any throwable, checked or not, propagates
        // unchanged. This lets the OAuth2ErrorException from fromJson escape the lambda and reach
        // the constructor's catch.
        throw (T) thrown;
    }

    static class ManageSessionFilter implements Filter {
        private final Clock clock;
        private final Expression<String> clientEndpoint;
        private final String oAuth2SessionKey;

        ManageSessionFilter(Clock clock, Expression<String> endpoint, String oAuth2SessionKey) {
            this.clock = Objects.requireNonNull(clock);
            this.clientEndpoint = Objects.requireNonNull(endpoint);
            this.oAuth2SessionKey = oAuth2SessionKey;
        }

        @Override
        public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
            return OAuth2Utils.buildUri(context, request, clientEndpoint)
                    .then(clientUri -> {
                        //if no key defined, the client URI is the only session key
                        String expectedSessionKey;
                        String fallBackSessionKey;
                        // With no configured key, the client URI alone names the session. With
                        // configured key "app", a session stored under "oauth2:" plus the client
                        // URI is moved to "oauth2:app" on first lookup.
                        if (oAuth2SessionKey == null) {
                            expectedSessionKey = oAuth2SessionKey(clientUri.toString());
                            fallBackSessionKey = null;
                        } else {
                            expectedSessionKey = oAuth2SessionKey(oAuth2SessionKey);
                            fallBackSessionKey = oAuth2SessionKey(clientUri.toString());
                        }
                        return new OAuth2SessionContext(context, clock, expectedSessionKey, fallBackSessionKey);
                    })
                    .thenAsync(sessionContext -> next.handle(sessionContext, request)
                            .thenOnResult(response -> sessionContext.save()),
                            e -> ResponseUtils.newIllegalStateExceptionPromise(
                                    "Can't create OAuth2 Session Context", e));
        }

        private static String oAuth2SessionKey(String key) {
            return "oauth2:" + key;
        }
    }
}
