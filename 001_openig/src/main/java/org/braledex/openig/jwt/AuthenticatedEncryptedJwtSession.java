package org.braledex.openig.jwt;

import java.time.Clock;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.protocol.Cookie;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.time.Duration;

/**
 * JWT session whose cookie is a JWT encrypted ({@code dir}) with a symmetric key, which also authenticates it.
 */
class AuthenticatedEncryptedJwtSession extends JwtSession {

    private final SecretReference<DataEncryptionKey> encryptionKey;
    private final Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>> decryptionKeys;
    private final EncryptionMethod encryptionMethod;

    /**
     * Creates an empty session.
     *
     * @param encryptionKey the key encrypting the JWT
     * @param decryptionKeys supplies the keys that may decrypt the JWT, tried in turn
     * @param encryptionMethod the content encryption method
     * @param cookieBuilder the cookie builder
     * @param clock the clock
     * @param sessionTimeout the session timeout
     * @param persistentCookie whether the cookie expires with the session
     */
    AuthenticatedEncryptedJwtSession(final SecretReference<DataEncryptionKey> encryptionKey,
                                     final Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>>
                                             decryptionKeys,
                                     final EncryptionMethod encryptionMethod,
                                     final CookieBuilder cookieBuilder,
                                     final Clock clock,
                                     final Duration sessionTimeout,
                                     final boolean persistentCookie) {
        super(cookieBuilder, clock, sessionTimeout, persistentCookie);
        this.encryptionKey = Reject.checkNotNull(encryptionKey);
        this.decryptionKeys = Reject.checkNotNull(decryptionKeys);
        this.encryptionMethod = Reject.checkNotNull(encryptionMethod);
    }

    @Override
    protected Promise<Jwt, NeverThrowsException> reconstructAndDecryptJwt(final Cookie jwtCookie) {
        return decryptionKeys.get().then(keys -> {
            final EncryptedJwt jwt = new JwtReconstruction().reconstructJwt(jwtCookie.getValue(), EncryptedJwt.class);
            final List<DataDecryptionKey> candidates = keys.collect(Collectors.toList());
            for (final DataDecryptionKey key : candidates) {
                try {
                    return jwt.decrypt(KeyFormatRaw.INSTANCE.export(key));
                } catch (JwtRuntimeException e) {
                    // this key does not decrypt it: try the next one
                }
            }
            throw new JweDecryptionException();
        });
    }

    @Override
    Promise<String, NoSuchSecretException> buildJwtSession() {
        return encryptionKey.getAsync().then(key -> jwtBuilderFactory().jwe(key)
                                                                        .headers()
                                                                        .kid(key.getStableId())
                                                                        .alg(JweAlgorithm.DIRECT)
                                                                        .enc(encryptionMethod)
                                                                        .done()
                                                                        .claims(new JwtClaimsSet(this))
                                                                        .build());
    }
}
