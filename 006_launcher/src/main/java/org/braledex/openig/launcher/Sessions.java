package org.braledex.openig.launcher;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.json.JsonObject;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.braledex.http.protocol.Cookie;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.json.JsonValue;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.session.cookie.CookieBasedSessionManager;
import org.braledex.openig.session.cookie.LocalSessionStore;
import org.braledex.openig.util.JsonValues;

/**
 * Ease the creation of IG sessions.
 *
 */
final class Sessions {
    private static final String DEFAULT_NAME = "IG_SESSIONID";
    private static final String DEFAULT_PATH = "/";
    private static final Cookie.SameSite DEFAULT_SAME_SITE = Cookie.SameSite.LAX;
    private static final String DEFAULT_SESSION_TIMEOUT = "30 minutes";

    private Sessions() {
    }

    /**
     * Creates an {@link AsyncSessionManager} with the provided configuration.
     *
     * @param sessionConfig the JSON configuration for the session manager
     * @param clock a Clock used by the local session store
     * @param cleanupActions the completables to execute when the Gateway is stopped
     * @return a {@link CookieBasedSessionManager} with the specified configuration
     */
    static AsyncSessionManager sessionManager(JsonValue sessionConfig, Clock clock, List<Completable> cleanupActions) {
        // When no timeout is configured it falls back to 30 minutes; the store measures expiry
        // with the given clock.
        Duration sessionTimeout = sessionConfig.get("timeout").defaultTo(DEFAULT_SESSION_TIMEOUT)
                                               .as(JsonValues.javaDuration());
        LocalSessionStore sessionStore = new LocalSessionStore(sessionTimeout, clock);
        // The store is closed only when the caller runs the collected cleanup actions at shutdown.
        cleanupActions.add(Completable.fromRunnable(sessionStore::close));
        // A missing cookie section becomes an empty object, so the builder uses the IG_SESSIONID
        // name, the root path and Lax SameSite.
        CookieBuilder cookieBuilder = CookieBuilder.builder(sessionConfig.get("cookie").defaultTo(new JsonObject()),
                                                            DEFAULT_NAME,
                                                            DEFAULT_PATH,
                                                            DEFAULT_SAME_SITE);
        return new CookieBasedSessionManager(cookieBuilder, sessionStore);
    }
}
