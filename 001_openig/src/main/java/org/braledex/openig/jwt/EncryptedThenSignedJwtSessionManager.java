package org.braledex.openig.jwt;

import java.io.IOException;
import java.security.KeyPair;
import java.time.Clock;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.Session;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;

/**
 * Deprecated implementation of the "encrypted-then-signed" Jwt Session Management.
 */
@Deprecated
class EncryptedThenSignedJwtSessionManager implements AsyncSessionManager {
    private final KeyPair keyPair;
    private final CookieBuilder cookieBuilder;
    private final Clock clock;
    private final Duration sessionTimeout;
    private final boolean persistentCookie;
    private final java.time.Duration skewAllowance;
    private final SigningHandler signingHandler;

    /**
     * Constructor takes:
     *
     * @param keyPair The RSA Key Pair used to encrypt/decrypt the JWT
     * @param cookieBuilder The Cookie Builder
     * @param clock The Clock
     * @param sessionTimeout The Session Timeout - Only required if the jwt expiry information
     *                       is not present in the Jwt session itself
     * @param persistentCookie Whether or not the Jwt should be persisted as a Persistent Cookie or Session Cookie
     * @param skewAllowance The maximum time difference between 2 systems
     * @param handler The signing handler
     */
    EncryptedThenSignedJwtSessionManager(final KeyPair keyPair,
                                         final CookieBuilder cookieBuilder,
                                         final Clock clock,
                                         final Duration sessionTimeout,
                                         final boolean persistentCookie,
                                         final java.time.Duration skewAllowance,
                                         final SigningHandler handler) {
        this.keyPair = Reject.checkNotNull(keyPair);
        this.cookieBuilder = Reject.checkNotNull(cookieBuilder);
        this.clock = Reject.checkNotNull(clock);
        this.sessionTimeout = Reject.checkNotNull(sessionTimeout);
        this.signingHandler = Reject.checkNotNull(handler);
        this.skewAllowance = Reject.checkNotNull(skewAllowance);

        this.persistentCookie = persistentCookie;
    }

    @Override
    public Promise<Session, NeverThrowsException> loadAsync(final Request request) {
        Reject.ifNull(request);
        // A fresh session is built for every request, so its map and dirty flag never carry over
        // between requests.
        EncryptedThenSignedJwtSession session =
                new EncryptedThenSignedJwtSession(keyPair,
                        cookieBuilder,
                        clock,
                        sessionTimeout,
                        persistentCookie,
                        signingHandler);
        // This promise never fails: a cookie that cannot be read or decrypted yields an empty
        // session, not an error.
        return session.loadJwtSession(request, skewAllowance);
    }

    @Override
    public Promise<Void, IOException> saveAsync(final Session session, final Response response) {
        // With a null response nothing is written, even if the session was modified, and an
        // already-completed promise is returned.
        if (response != null) {
            // Only sessions produced by a JwtSession subclass can be saved here; any other Session
            // type is rejected before the cast.
            Reject.ifFalse(session instanceof JwtSession);
            return ((JwtSession) session).saveAsync(response);
        }
        return Promises.newResultPromise(null);
    }

}
