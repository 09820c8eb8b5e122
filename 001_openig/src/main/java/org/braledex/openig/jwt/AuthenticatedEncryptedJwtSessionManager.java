package org.braledex.openig.jwt;

import java.io.IOException;
import java.time.Clock;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.session.Session;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;

/**
 * Session manager keeping each session in a cookie holding a JWT encrypted with a symmetric key
 * ({@link AuthenticatedEncryptedJwtSession}).
 */
class AuthenticatedEncryptedJwtSessionManager implements AsyncSessionManager {

    private final SecretReference<DataEncryptionKey> encryptionKey;
    private final Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>> decryptionKeys;
    private final EncryptionMethod encryptionMethod;
    private final CookieBuilder cookieBuilder;
    private final Clock clock;
    private final Duration sessionTimeout;
    private final boolean persistentCookie;
    private final java.time.Duration skewAllowance;

    /**
     * Creates the manager.
     *
     * @param encryptionKey the key encrypting the JWT
     * @param decryptionKeys supplies the keys that may decrypt the JWT
     * @param encryptionMethod the content encryption method
     * @param cookieBuilder the cookie builder
     * @param clock the clock
     * @param sessionTimeout the session timeout
     * @param persistentCookie whether the cookie expires with the session
     * @param skewAllowance the clock skew allowed when checking the session expiry
     */
    AuthenticatedEncryptedJwtSessionManager(final SecretReference<DataEncryptionKey> encryptionKey,
                                            final Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>>
                                                    decryptionKeys,
                                            final EncryptionMethod encryptionMethod,
                                            final CookieBuilder cookieBuilder,
                                            final Clock clock,
                                            final Duration sessionTimeout,
                                            final boolean persistentCookie,
                                            final java.time.Duration skewAllowance) {
        this.encryptionKey = Reject.checkNotNull(encryptionKey);
        this.decryptionKeys = Reject.checkNotNull(decryptionKeys);
        this.encryptionMethod = Reject.checkNotNull(encryptionMethod);
        this.cookieBuilder = Reject.checkNotNull(cookieBuilder);
        this.clock = Reject.checkNotNull(clock);
        this.sessionTimeout = Reject.checkNotNull(sessionTimeout);
        this.persistentCookie = persistentCookie;
        this.skewAllowance = Reject.checkNotNull(skewAllowance);
    }

    @Override
    public Promise<Session, NeverThrowsException> loadAsync(final Request request) {
        Reject.ifNull(request);
        return new AuthenticatedEncryptedJwtSession(encryptionKey, decryptionKeys, encryptionMethod, cookieBuilder,
                                                    clock, sessionTimeout, persistentCookie)
                .loadJwtSession(request, skewAllowance);
    }

    @Override
    public Promise<Void, IOException> saveAsync(final Session session, final Response response) {
        if (response != null) {
            Reject.ifFalse(session instanceof JwtSession);
            return ((JwtSession) session).saveAsync(response);
        }
        return Promises.newResultPromise(null);
    }
}
