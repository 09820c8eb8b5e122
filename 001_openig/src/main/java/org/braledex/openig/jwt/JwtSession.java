package org.braledex.openig.jwt;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.http.util.Json;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.jwt.dirty.DirtyCollection;
import org.braledex.openig.jwt.dirty.DirtyListener;
import org.braledex.openig.jwt.dirty.DirtySet;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.Function;
import org.braledex.util.MapDecorator;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.promise.ResultHandler;
import org.braledex.util.promise.RuntimeExceptionHandler;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a JSON Web Token based session.
 * <p>
 * Every claim added to this session will be persisted (in the form of JWT cookie) on the next
 * call to {@link #saveAsync(Response)}.
 * <p>
 * The session expires after the configured session timeout, capped at 3650 days.
 * If an expiration time is found in the JSON Web Token, it is used instead.
 */
@SuppressWarnings("rawtypes")
abstract class JwtSession extends MapDecorator<String, Object> implements Session, DirtyListener {

    private static final Logger logger = LoggerFactory.getLogger(JwtSession.class);

    /**
     * Used as the Expires date on the cookie written for an empty session, so the client drops the
     * cookie.
     */
    private static final Date EPOCH = new Date(0L);

    /** Tracks if the session should be persisted. */
    protected boolean dirty;

    /** Maximum session timeout - 3650 days. */
    protected static final Duration MAX_SESSION_TIMEOUT = Duration.duration("3650 days");

    /** The factory for signed/encrypted JWT objects. */
    protected final JwtBuilderFactory factory = new JwtBuilderFactory();

    /** The cookie builder. */
    private final CookieBuilder cookieBuilder;

    /** Flag to indicate whether the Cookie timeout should be set {@code true} or not {@code false}. */
    private final boolean persistentCookie;

    /**
     * Session timeout.
     */
    private final Duration sessionTimeout;

    private final Clock clock;

    /**
     * Kept in the same map as the session data and serialized as a claim; its value is epoch
     * milliseconds.
     */
    private static final String IG_EXP_SESSION_KEY = "_ig_exp";

    public static final String IG_JWT_SESSION = "openig-jwt-session";

    /**
     * Builds a JWT-based session. An internal map is used for content storage.
     * Session timeouts greater than 3650 days are capped to 3650 days.
     *
     *
     * @param cookieBuilder
     *            the cookie builder
     * @param clock The Clock
     * @param sessionTimeout
     *            the session timeout - required to set the cookie timeout (if enabled) and the session expiry
     *            date in the absence of the {@literal _ig_exp} session data.
     * @param persistentCookie
     *            if {@code true} then the expiry timeout should be set to the session timeout. If {@code false}
     *            then the expiry timeout should be left unset, with the result that the cookie is wiped
     *            when the browser is closed (depending on browser behaviour).
     */
    protected JwtSession(final CookieBuilder cookieBuilder,
                         final Clock clock,
                         final Duration sessionTimeout,
                         final boolean persistentCookie) {
        super(new LinkedHashMap<>());
        this.cookieBuilder = Reject.checkNotNull(cookieBuilder);
        this.clock = Reject.checkNotNull(clock);
        this.persistentCookie = persistentCookie;
        Reject.ifNull(sessionTimeout);
        // Compared in milliseconds; for example, a 5000-day timeout is stored as 3650 days.
        if (sessionTimeout.to(TimeUnit.MILLISECONDS) > MAX_SESSION_TIMEOUT.to(TimeUnit.MILLISECONDS)) {
            this.sessionTimeout = MAX_SESSION_TIMEOUT;
        } else {
            this.sessionTimeout = sessionTimeout;
        }
    }

    /**
     * Reconstructs and, if necessary, decrypts a JWT from {@literal jwtCookie}.
     *
     * @param jwtCookie
     *            the cookie with the JWT value for this session.
     */
    protected abstract Promise<Jwt, NeverThrowsException> reconstructAndDecryptJwt(final Cookie jwtCookie);

    /**
     * Builds the serialized JWT holding the content of this session.
     */
    abstract Promise<String, NoSuchSecretException> buildJwtSession();

    /**
     * Loads a JWT from a cookie present in {@link Request}, if any.
     * This {@link JwtSession} will be populated with session data from the JWT.
     * If no cookie is present, then an empty {@link JwtSession} will be returned.
     *
     * @param request The Request
     * @param skewAllowance The skew allowance
     *
     * @return A promise that always contains this {@link JwtSession}, whether the JWT present in the request
     * has been reconstituted successfully or has failed (e.g. could not be decrypted). It will
     * be empty in case of errors.
     */
    Promise<Session, NeverThrowsException> loadJwtSession(final Request request, final java.time.Duration skewAllowance) {
        final Cookie jwtCookie = findJwtSessionCookie(request);
        if (jwtCookie != null) {
            // Every outcome resolves to this session. A runtime failure leaves the map empty but
            // dirty, so the next save replaces the unreadable cookie.
            return reconstructAndDecryptJwt(jwtCookie)
                    .thenOnRuntimeException(logWarningAndSetDirty(jwtCookie))
                    .thenOnResult(checkExpiryTime(skewAllowance))
                    .then(jwt -> this, exception -> this, runtimeException -> this);
        } else {
            return Promises.newResultPromise(this);
        }
    }

    private RuntimeExceptionHandler logWarningAndSetDirty(final Cookie jwtCookie) {
        return re -> {
            // Marking dirty forces saveAsync to overwrite the bad cookie, with an expired one if
            // nothing else was stored.
            dirty = true;
            if (re instanceof JweDecryptionException) {
                logger.warn("The JWT Session Cookie '{}' could not be decrypted. This may be because temporary"
                        + " encryption keys have been used or if the configured encryption keys have changed since"
                        + " the JWT Session Cookie was created", jwtCookie.getName(), re);
            } else {
                logger.warn("Cannot rebuild JWT Session from Cookie '{}'", jwtCookie.getName(), re);
            }
        };
    }

    private ResultHandler<Jwt> checkExpiryTime(java.time.Duration skewAllowance) {
        return jwt -> {
            // Need to read JWT claims and make them accessible as session content
            JwtClaimsSet claims = jwt.getClaimsSet();
            for (String key : claims.keys()) {
                // super.put skips the JSON check and the dirty flag, so loading claims alone does
                // not cause the cookie to be rewritten.
                super.put(key, claims.getClaim(key));
            }
            // An expired session is cleared
            final Number expiryTime = (Number) get(IG_EXP_SESSION_KEY);
            if (expiryTime != null) {
                // With now at 10000 ms and a skew of 2000 ms, any expiry at or before 8000 ms
                // counts as expired.
                if (isExpired(clock, expiryTime, skewAllowance)) {
                    logger.debug("The JWT Session Cookie has expired");
                    // clear() sets dirty, so the following save emits an expired cookie.
                    clear();
                }
            } else {
                // No expiry time in the JWT: assign a new one
                put(IG_EXP_SESSION_KEY, getNewExpiryTime().toEpochMilli());
            }
        };
    }

    @Override
    public void onElementsRemoved() {
        dirty = true;
    }

    @Override
    public Object put(final String key, final Object value) {
        // Keeping Map behaviour
        if (value == null) {
            // A null value removes the key and still marks the session dirty.
            return remove(key);
        }

        // Reject values that are not JSON compatible
        Json.checkJsonCompatibility(key, value);
        dirty = true;
        return super.put(key, value);
    }

    @Override
    public void putAll(final Map<? extends String, ?> m) {
        // Each entry goes through put for the JSON check and null handling. If an entry fails the
        // check, the entries before it stay applied.
        for (Entry<? extends String, ?> e : m.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public Object remove(final Object key) {
        // Dirty is set even when the key is absent.
        dirty = true;
        return super.remove(key);
    }

    @Override
    public void clear() {
        dirty = true;
        super.clear();
    }

    @Override
    public Set<String> keySet() {
        // The views are wrapped so that removals made through them call onElementsRemoved and mark
        // the session dirty.
        return new DirtySet<>(super.keySet(), this);
    }

    @Override
    public Collection<Object> values() {
        return new DirtyCollection<>(super.values(), this);
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return new DirtySet<>(super.entrySet(), this);
    }

    /**
     * Saves the state of this JWT-based session back to {@code Response} in the form
     * of a cookie with a JWT as its value.
     *
     * @param response
     *            the response into which the cookie will be inserted. Cannot be {@code null}
     *            when this session has been modified.
     * @throws NullPointerException
     *             if {@code response} is {@code null} but this session has been modified.
     */
    public Promise<Void, IOException> saveAsync(final Response response) {
        // An unmodified session writes no cookie, which is why the response may be null on this
        // path.
        if (dirty) {
            Reject.ifNull(response, "Cannot save session state on a null response");
            return serializeSession()
                    .thenOnResult(jwtCookie -> response.getHeaders()
                                                       .add(new SetCookieHeader(Collections.singletonList(jwtCookie))))
                    .then(jwtCookie -> null);
        }
        return Promises.newResultPromise(null);
    }

    private Promise<Cookie, IOException> serializeSession() {
        // An empty session includes one holding only the expiry time.
        if (isEmpty()) {
            // When session is empty, just set an expiration in the past
            return Promises.newResultPromise(buildExpiredJwtCookie());
        } else {
            return buildJwtCookie()
                    .then(checkCookieSize());
        }
    }

    Function<Cookie, Cookie, IOException> checkCookieSize() {
        return jwtCookie -> {
            String value = jwtCookie.getValue();
            // The limit applies to the serialized value's length in chars. Over 4096 fails the
            // save, and 3073 to 4096 only logs a warning.
            if (value.length() > 4096) {
                throw new IOException(
                        String.format("JWT session is too large (%d chars),"
                                + " failing the request because session does not support serialized content that is"
                                + " larger than 4KB (Http Cookie limitation)",
                                value.length()));
            }
            if (value.length() > 3072) {
                logger.warn("Current JWT session's size ({} chars) is quite close to the 4KB limit."
                        + " Maybe consider using the traditional Http-based session (the default),"
                        + " or place less objects in the session", value.length());
            }
            return jwtCookie;
        };
    }

    @Override
    public boolean isEmpty() {
        if (!super.isEmpty()) {
            // A session holding only its expiry time is considered empty.
            return super.size() == 1 && super.containsKey(IG_EXP_SESSION_KEY);
        }
        return true;
    }

    private Cookie buildExpiredJwtCookie() {
        return cookieBuilder.build().setExpires(EPOCH);
    }

    private Promise<Cookie, IOException> buildJwtCookie() {
        final Number expiryTime;
        Number existingExpiryTime = (Number) get(IG_EXP_SESSION_KEY);
        // An existing expiry is reused, so saving never pushes it later. It is stored through
        // super.put because the session is already dirty here.
        if (existingExpiryTime == null) {
            // No expiry time yet: assign a new one
            expiryTime = getNewExpiryTime().toEpochMilli();
            super.put(IG_EXP_SESSION_KEY, expiryTime);
        } else {
            expiryTime = existingExpiryTime;
        }
        return buildJwtSession()
                .then(value -> cookieBuilder
                        .build()
                        .setValue(value),
                        onException())
                .then(cookie -> {
                    // Without this, no Expires is set and the cookie lasts only for the browser
                    // session. With it, the cookie expires together with the JWT.
                    if (persistentCookie) {
                        cookie.setExpires(new Date(expiryTime.longValue()));
                    }
                    return cookie;
                });
    }

    private Function<NoSuchSecretException, Cookie, IOException> onException() {
        return exception -> {
            logger.error("Unable to build the JWT session", exception);
            // A missing secret turns into an IOException, failing the save.
            throw new IOException(exception);
        };
    }

    /**
     * Returns the JWT session cookie found in the request cookies (if any).
     */
    private Cookie findJwtSessionCookie(final Request request) {
        List<Cookie> cookieList = request.getCookies().get(cookieBuilder.getName());
        if (cookieList != null) {
            // If several cookies share the name, only the first is read.
            return cookieList.get(0);
        }
        return null;
    }

    private Instant getNewExpiryTime() {
        // For example, a 30-minute timeout adds 1800000 ms to the clock's current instant.
        return clock.instant().plusMillis(sessionTimeout.to(TimeUnit.MILLISECONDS));
    }

    /**
     * Returns whether the session has expired.
     *
     * @param clock The Clock
     * @param expiryTime The expiry time
     * @param skewAllowance The skew allowance
     *
     * @return Whether or not the session is expired
     */
    @VisibleForTesting
    static boolean isExpired(final Clock clock, final Number expiryTime, final java.time.Duration skewAllowance) {
        // The skew moves "now" back, so a session is accepted for up to skewAllowance past its
        // stored expiry.
        return expiryTime.longValue() <= clock
                .instant()
                .minusMillis(skewAllowance.toMillis())
                .toEpochMilli();
    }

    /**
     * Returns a factory for creating and processing JWTs.
     *
     * @return A JWT factory
     */
    JwtBuilderFactory jwtBuilderFactory() {
        return factory;
    }

}
