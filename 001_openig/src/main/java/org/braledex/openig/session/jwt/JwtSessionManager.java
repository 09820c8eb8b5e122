package org.braledex.openig.session.jwt;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.time.Clock;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.RequestCookies;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.Session;
import org.braledex.json.jose.builders.JwtClaimsSetBuilder;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncSession Manager based on encrypted JWT cookies.
 * <p>
 * When a request arrives, it retrieves the encrypted session cookie and decrypts it.
 * If successful, a {@link JwtSession} object is created to hold the {@link JwtClaimsSet}.
 * You can then manipulate the session by getting and setting attributes.
 * </p>
 * <p>
 * When a response has to be sent, it saves any modified session by re-creating the JWT cookie and
 * replacing the original one.
 * The session data are stored in a {@link JwtClaimsSet} object before encryption.
 * </p>
 */
class JwtSessionManager implements AsyncSessionManager {

    /**
     * Slf4j logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(JwtSessionManager.class);

    /**
     * The epoch date, used when we want to force a cookie expiration.
     */
    private static final Date EPOCH = new Date(0);

    /**
     * Maximum session timeout (3650 days).
     */
    private static final Duration MAX_SESSION_TIMEOUT = Duration.duration("3650 days");

    private final Clock clock;
    private final CookieBuilder cookieBuilder;
    private final JwtEncoder jwtEncoder;

    /**
     * Session timeout in milliseconds.
     */
    private final long sessionTimeoutMs;

    private final long skewAllowanceMs;
    private final boolean persistentCookie;

    /**
     * Builds a new JwtSessionManager.
     *
     * @param cookieBuilder the cookie builder
     * @param clock the clock to use for session expiry
     * @param sessionTimeout the session time out duration
     * @param persistentCookie whether cookie should be persistent
     * @param skewAllowance How much clock skew to allow between this server and others
     * @param jwtEncoder the {@link JwtEncoder} handling the JWT encryption/decryption
     */
    JwtSessionManager(CookieBuilder cookieBuilder,
                      Clock clock,
                      Duration sessionTimeout,
                      boolean persistentCookie,
                      Duration skewAllowance,
                      JwtEncoder jwtEncoder) {
        this.cookieBuilder = Objects.requireNonNull(cookieBuilder);
        this.clock = Objects.requireNonNull(clock);
        this.skewAllowanceMs = Objects.requireNonNull(skewAllowance).to(TimeUnit.MILLISECONDS);
        this.persistentCookie = persistentCookie;
        this.jwtEncoder = Objects.requireNonNull(jwtEncoder);

        // Cap the session timeout to MAX_SESSION_TIMEOUT
        this.sessionTimeoutMs = Objects.requireNonNull(sessionTimeout).compareTo(MAX_SESSION_TIMEOUT) > 0
                ? MAX_SESSION_TIMEOUT.to(TimeUnit.MILLISECONDS)
                : sessionTimeout.to(TimeUnit.MILLISECONDS);
    }

    @Override
    public Promise<Session, NeverThrowsException> loadAsync(Request request) {

        if (request == null) {
            return Promises.newRuntimeExceptionPromise(new NullPointerException("Request should not be null"));
        }

        // With no cookie, the new session is not dirty, so no Set-Cookie is sent unless attributes
        // are added.
        return retrieveJwtSession(request.getCookies())
                .map(jwtSession -> jwtEncoder.reconstructAndDecryptJwt(jwtSession)
                                 .then(this::createSession)
                                 .thenCatchRuntimeException(this::createDirtySession))
                .orElseGet(() -> Promises.newResultPromise(new JwtSession().setExpiryTime(getNewExpiryTime())));
    }

    private Optional<String> retrieveJwtSession(RequestCookies requestCookies) {
        // Only the first cookie with the configured name is read; any others with that name are
        // ignored.
        return Optional.ofNullable(requestCookies.get(cookieBuilder.getName()))
                       .map(cookies -> cookies.get(0).getValue());
    }

    /**
     * Any decryption or parsing failure yields an empty dirty session. Saving it then replaces the
     * unreadable cookie instead of resending it on every request.
     */
    private JwtSession createDirtySession(RuntimeException exception) {
        if (exception instanceof JweDecryptionException) {
            logger.warn("The JWT Session Cookie '{}' could not be decrypted. "
                                + "This may be because temporary encryption keys have been used or "
                                + "if the configured encryption keys have changed since the JWT Session Cookie was "
                                + "created", cookieBuilder.getName(), exception);
        } else {
            logger.warn("Cannot rebuild JWT Session from Cookie '{}'", cookieBuilder.getName(), exception);
        }
        return newDirtySession();
    }

    private Session createSession(JwtClaimsSet jwtClaimSet) {
        JwtSession jwtSession = new JwtSession(jwtClaimSet);
        Number expiryTime = jwtSession.getExpiryTime();

        // A claims set without an expiry is replaced by a new dirty session, so the response
        // overwrites the cookie with one that carries an expiry.
        if (expiryTime == null) {
            logger.warn("Jwt session without expiry date ignored and overridden.");
            return newDirtySession();
        }

        // isExpired example: expiry 1,000, now 1,500, skew 600 gives 1,000 <= 900, which is false,
        // so the session is still valid. With zero skew, a session counts as expired exactly at
        // its expiry instant.
        if (isExpired(clock, skewAllowanceMs, expiryTime)) {
            logger.debug("The JWT Session Cookie has expired");
            // An expired session keeps its identity but loses its attributes and gets a fresh
            // expiry rather than being rejected.
            jwtSession.clear();
            jwtSession.setExpiryTime(getNewExpiryTime());
        }
        return jwtSession;
    }

    private JwtSession newDirtySession() {
        return new JwtSession().setExpiryTime(getNewExpiryTime()).setDirty();
    }

    /**
     * Check if a session is expired.
     *
     * @param clock The clock to use
     * @param skewAllowanceMs The allowed clock skew for expiry time to not be expired yet
     * @param expiryTime The expiry time to check
     * @return true if expired, false otherwise
     */
    @VisibleForTesting
    static boolean isExpired(Clock clock, long skewAllowanceMs, Number expiryTime) {
        return expiryTime.longValue() <= clock.instant().minusMillis(skewAllowanceMs).toEpochMilli();
    }

    @Override
    public Promise<Void, IOException> saveAsync(Session session, Response response) {

        if (response == null) {
            return Promises.newVoidResultPromise();
        }

        // Only sessions created by this manager can be saved; any other Session type is rejected.
        Reject.unless(session instanceof JwtSession);
        JwtSession jwtSession = (JwtSession) session;
        // A clean session sends no Set-Cookie, leaving the browser's existing cookie untouched.
        if (!jwtSession.isDirty()) {
            return Promises.newVoidResultPromise();
        }
        return serializeSession(jwtSession)
                .thenOnResult(cookie -> response.addHeaders(new SetCookieHeader(List.of(cookie))))
                .thenDiscardResult();
    }

    private Promise<Cookie, IOException> serializeSession(JwtSession jwtSession) {
        // An emptied session is written as a cookie expiring at the epoch, which tells the browser
        // to delete it.
        if (jwtSession.isEmpty()) {
            return Promises.newResultPromise(buildExpiredJwtCookie());
        }
        return buildJwtCookie(jwtSession);
    }

    private Cookie buildExpiredJwtCookie() {
        return cookieBuilder.build().setExpires(EPOCH);
    }

    private Promise<Cookie, IOException> buildJwtCookie(JwtSession jwtSession) {
        Number expiryTime = jwtSession.getExpiryTime();
        if (expiryTime == null) {
            // The expiry is set on the session before the claims are built, so the JWT always
            // carries an exp claim.
            expiryTime = getNewExpiryTime();
            jwtSession.setExpiryTime(expiryTime);
        }

        final Number finalExpiryTime = expiryTime;
        return jwtEncoder.buildJwt(new JwtClaimsSetBuilder().claims(jwtSession).build())
                .then(jwt -> cookie(jwt, new Date(finalExpiryTime.longValue())),
                      this::onException);
    }

    private Cookie cookie(String value, Date expiryTime) {
        Cookie cookie = cookieBuilder.build().setValue(value);
        // Without persistence, no Expires attribute is set and the browser drops the cookie on
        // close. The exp claim inside the JWT still limits session life.
        if (persistentCookie) {
            cookie.setExpires(expiryTime);
        }
        return cookie;
    }

    private long getNewExpiryTime() {
        // Example: now 1,000,000 ms plus the default 1,800,000 ms gives 2,800,000 ms since the
        // epoch.
        return clock.instant().plusMillis(sessionTimeoutMs).toEpochMilli();
    }

    /**
     * Secret lookup failures from the encoder are logged and rethrown as IOException to fit
     * saveAsync's error type.
     */
    private <T> T onException(Throwable exception) throws IOException {
        logger.error("Unable to build the JWT session", exception);
        throw new IOException(exception);
    }

    /**
     * Specific interface used to decouple JWT system from the storage implementation.
     */
    interface JwtEncoder {

        /**
         * Build the JWT token String.
         * @param jwtClaimsSet Set to be encoded.
         * @return the JWT token in a String format.
         */
        Promise<String, NoSuchSecretException> buildJwt(JwtClaimsSet jwtClaimsSet);

        /**
         * Decrypt the JWT.
         * @param jwtSession JWT to be re-hydrated.
         * @return returns the created claims set (or throws an exception if data are corrupted).
         */
        Promise<JwtClaimsSet, NeverThrowsException> reconstructAndDecryptJwt(String jwtSession);
    }
}
