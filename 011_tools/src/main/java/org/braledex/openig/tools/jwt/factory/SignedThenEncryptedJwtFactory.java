package org.braledex.openig.tools.jwt.factory;

import java.util.Objects;

import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.builders.SignedThenEncryptedJwtBuilder;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Create a signed then encrypted JWT.
 *
 * <p>For example: {@code signingAlgorithm} -> {@link org.braledex.json.jose.jws.JwsAlgorithm#RS256},
 * {@code secretReference} -> the RSA private key used to sign the JWT, {@code encryptionAlgorithm} ->
 * {@link JweAlgorithm#RSA_OAEP_256}, {@code encryptionMethod} -> {@link EncryptionMethod#A128GCM} and
 * {@code encryptionKeyReference} -> RSA key</p>
 */
public class SignedThenEncryptedJwtFactory extends AbstractJwtFactory<SignedThenEncryptedJwtBuilder> {
    /**
     * Internal signed factory used to build the signed part of the final JWT.
     */
    private final SignedJwtFactory signedJwtFactory;
    /** Algorithm to be used to generate the data encryption key. */
    private final JweAlgorithm encryptionAlgorithm;
    /** Method used for encrypting the data. */
    private final EncryptionMethod encryptionMethod;
    /** The data encryption key. */
    private final SecretReference<DataEncryptionKey> encryptionKeyReference;

    /**
     * Constructs a new {@code SignedThenEncryptedJwtFactory}.
     *
     * @param signedJwtFactory
     *         the {@link SignedJwtFactory} used to build signed JWT part
     * @param encryptionAlgorithm
     *         algorithm to be used to generate the data encryption key
     * @param encryptionMethod
     *         encryption method
     * @param encryptionKeyReference
     *         key to be used to encrypt the data
     */
    public SignedThenEncryptedJwtFactory(final SignedJwtFactory signedJwtFactory,
                                         final JweAlgorithm encryptionAlgorithm,
                                         final EncryptionMethod encryptionMethod,
                                         final SecretReference<DataEncryptionKey> encryptionKeyReference) {
        this.signedJwtFactory = Objects.requireNonNull(signedJwtFactory, "The 'signedJwtFactory' cannot be null");
        this.encryptionAlgorithm = Objects.requireNonNull(encryptionAlgorithm,
                                                          "The 'encryptionAlgorithm' cannot be null");
        this.encryptionMethod = Objects.requireNonNull(encryptionMethod, "The 'encryptionMethod' cannot be null");
        this.encryptionKeyReference = Objects.requireNonNull(encryptionKeyReference,
                                                             "The 'encryptionKeyReference' cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unchecked")
    protected Promise<SignedThenEncryptedJwtBuilder, NoSuchSecretException> jwtBuilder() {
        // Both lookups start together and are awaited jointly. The result list follows argument
        // order, which the unchecked reads of index 0 and 1 rely on.
        return Promises.join(signedJwtFactory.jwtBuilder(), encryptionKeyReference.getAsync())
                       .then(result -> {
                           final SignedJwtBuilderImpl signedJwtBuilder = result.get(0);
                           final DataEncryptionKey dataEncryptionKey = result.get(1);
                           // The cast is needed because the header chain returns a more general
                           // builder type. Signing happens first, so the signature sits inside the
                           // encrypted payload. The outer kid is the encryption key's id, while
                           // the inner header keeps whatever signedJwtFactory set.
                           return (SignedThenEncryptedJwtBuilder) signedJwtBuilder.encrypt(dataEncryptionKey)
                                                                                  .headers()
                                                                                  .kid(dataEncryptionKey.getStableId())
                                                                                  .enc(encryptionMethod)
                                                                                  .alg(encryptionAlgorithm)
                                                                                  .done();
                       }, ex -> {
                           // join fails with a plain Exception. A missing secret from either side
                           // is rethrown as is to keep the declared type, and anything else is
                           // wrapped as unchecked.
                           if (ex instanceof NoSuchSecretException) {
                               throw (NoSuchSecretException) ex;
                           } else {
                               throw new IllegalArgumentException("Expecting a NoSuchSecretException", ex);
                           }
                       });
    }
}
