package org.braledex.openig.jwt;

import static java.nio.charset.StandardCharsets.US_ASCII;

import java.security.KeyPair;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.http.protocol.Cookie;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwe.JweHeader;
import org.braledex.json.jose.jws.EncryptedThenSignedJwt;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.JwsHeader;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.json.jose.jwt.Jwt;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.json.jose.utils.Codec;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;

/**
 * Deprecated JWT session whose cookie is a JWT encrypted with an RSA public key ({@code RSA-OAEP-256},
 * {@code A128CBC-HS256}) and then signed with an HMAC key ({@code HS256}).
 */
@Deprecated
class EncryptedThenSignedJwtSession extends JwtSession {

    private final KeyPair keyPair;
    private final SigningHandler signingHandler;

    /**
     * Creates an empty session.
     *
     * @param keyPair the RSA key pair that encrypts (public key) and decrypts (private key) the JWT
     * @param cookieBuilder the cookie builder
     * @param clock the clock
     * @param sessionTimeout the session timeout
     * @param persistentCookie whether the cookie expires with the session
     * @param signingHandler the HMAC handler that signs and verifies the JWT
     */
    EncryptedThenSignedJwtSession(final KeyPair keyPair,
                                  final CookieBuilder cookieBuilder,
                                  final Clock clock,
                                  final Duration sessionTimeout,
                                  final boolean persistentCookie,
                                  final SigningHandler signingHandler) {
        super(cookieBuilder, clock, sessionTimeout, persistentCookie);
        this.keyPair = Reject.checkNotNull(keyPair);
        this.signingHandler = Reject.checkNotNull(signingHandler);
    }

    @Override
    protected Promise<Jwt, NeverThrowsException> reconstructAndDecryptJwt(final Cookie jwtCookie) {
        return Promises.newPromise(() -> {
            final EncryptedThenSignedJwt jwt =
                    new JwtReconstruction().reconstructJwt(jwtCookie.getValue(), EncryptedThenSignedJwt.class);
            if (!jwt.verify(signingHandler)) {
                throw new JwtRuntimeException("The signature of the JWT session cookie is not valid");
            }
            jwt.getEncryptedJwt().decrypt(keyPair.getPrivate());
            return jwt;
        });
    }

    @Override
    Promise<String, NoSuchSecretException> buildJwtSession() {
        final Map<String, Object> jweHeader = new LinkedHashMap<>();
        jweHeader.put("alg", JweAlgorithm.RSA_OAEP_256.toString());
        jweHeader.put("enc", EncryptionMethod.A128CBC_HS256.getName());
        final EncryptedJwt jwe = new EncryptedJwt(new JweHeader(jweHeader), new JwtClaimsSet(this),
                                                  keyPair.getPublic());
        final Map<String, Object> jwsHeader = new LinkedHashMap<>();
        jwsHeader.put("alg", JwsAlgorithm.HS256.toString());
        jwsHeader.put("cty", "JWT");
        final String signingInput = new JwsHeader(jwsHeader).build() + "."
                + Codec.encode(jwe.build().getBytes(US_ASCII));
        final byte[] signature = signingHandler.sign(JwsAlgorithm.HS256, signingInput.getBytes(US_ASCII));
        return Promises.newResultPromise(signingInput + "." + Codec.encode(signature));
    }
}
