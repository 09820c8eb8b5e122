/*
 * Turns a JWT claims set into a compact encrypted JWT and back again for the JWT session manager.
 * buildJwt resolves the current encryption key asynchronously and builds a JWE using direct key
 * agreement, the configured content encryption and compression, and the key's stable id as kid.
 * reconstructAndDecryptJwt parses the string as an EncryptedJwt, decrypts it with the keys the
 * secrets provider returns for the decryption purpose, and yields its claims set.
 */
package org.braledex.openig.session.jwt;

import java.util.Objects;

import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.common.JwtReconstruction;
import org.braledex.json.jose.exceptions.JweDecryptionException;
import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptedJwt;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps session with authenticated encrypted JWT.
 */
class AuthenticatedEncryptedJwtEncoder implements JwtSessionManager.JwtEncoder {

    private static final Logger logger = LoggerFactory.getLogger(AuthenticatedEncryptedJwtEncoder.class);

    private final SecretsProvider secretsProvider;

    private final Purpose<DataDecryptionKey> decryptionKeyPurpose;

    private final EncryptionMethod encryptionMethod;

    private final SecretReference<DataEncryptionKey> encryptionKeyReference;

    /**
     * A single builder factory is reused by every buildJwt call.
     */
    private final JwtBuilderFactory jwtBuilderFactory = new JwtBuilderFactory();

    private final CompressionAlgorithm compressionAlgorithm;

    AuthenticatedEncryptedJwtEncoder(final SecretReference<DataEncryptionKey> encryptionKeyReference,
                                     final SecretsProvider secretsProvider,
                                     final Purpose<DataDecryptionKey> decryptionKeyPurpose,
                                     final EncryptionMethod encryptionMethod,
                                     final CompressionAlgorithm compressionAlgorithm) {
        this.encryptionKeyReference = Objects.requireNonNull(encryptionKeyReference);
        this.secretsProvider = Objects.requireNonNull(secretsProvider);
        this.decryptionKeyPurpose = Objects.requireNonNull(decryptionKeyPurpose);
        this.encryptionMethod = Objects.requireNonNull(encryptionMethod);
        this.compressionAlgorithm = Objects.requireNonNull(compressionAlgorithm);
    }

    /**
     * Any decryption failure is logged at debug level and replaced by a JweDecryptionException
     * with no detail, so the original cause appears only in the log.
     */
    @Override
    public Promise<JwtClaimsSet, NeverThrowsException> reconstructAndDecryptJwt(final String jwtAsString) {

        return reconstructJwt(jwtAsString)
                .thenAsync(jwe ->
                        jwe.decrypt(secretsProvider, decryptionKeyPurpose)
                           .thenCatch(e -> {
                               logger.debug("No key found to decrypt the JWT Session", e);
                               throw new JweDecryptionException();
                           }))
                .then(EncryptedJwt::getClaimsSet);
    }

    /**
     * Wraps the synchronous parse in a promise so that it can be chained with the asynchronous
     * decrypt step.
     */
    private Promise<EncryptedJwt, NeverThrowsException> reconstructJwt(final String jwt) {
        return Promises.newPromise(() -> new JwtReconstruction().reconstructJwt(jwt, EncryptedJwt.class));
    }

    /**
     * DIRECT means the resolved key encrypts the content itself, so no wrapped content key is
     * carried in the token. The kid header records which key was used so that the reader can match
     * it among the keys for the decryption purpose. The promise fails with NoSuchSecretException
     * when the reference cannot resolve a key.
     */
    @Override
    public Promise<String, NoSuchSecretException> buildJwt(final JwtClaimsSet jwtClaimsSet) {

        return encryptionKeyReference.getAsync()
                .then(key -> jwtBuilderFactory
                        .jwe(key)
                        .headers().kid(key.getStableId())
                        .alg(JweAlgorithm.DIRECT)
                        .enc(encryptionMethod)
                        .zip(compressionAlgorithm)
                        .done()
                        .claims(jwtClaimsSet)
                        .build());
    }

}
