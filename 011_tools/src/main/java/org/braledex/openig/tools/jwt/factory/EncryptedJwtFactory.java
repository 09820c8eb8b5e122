package org.braledex.openig.tools.jwt.factory;

import java.util.Objects;

import org.braledex.json.jose.builders.EncryptedJwtBuilder;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.util.promise.Promise;

/**
 * Implementation of {@link JwtFactory} that creates unsigned but encrypted JWTs.
 */
public class EncryptedJwtFactory extends AbstractJwtFactory<EncryptedJwtBuilder> {
    /** Algorithm to be used to generate the data encryption key. */
    private final JweAlgorithm encryptionAlgorithm;
    /** Method used for encrypting the data. */
    private final EncryptionMethod encryptionMethod;
    /** The data encryption key. */
    private final SecretReference<DataEncryptionKey> encryptionKeyReference;

    /**
     * Constructs a new {@code EncryptedJwtFactory}.
     *
     * @param encryptionAlgorithm
     *         algorithm to be used to generate the data encryption key
     * @param encryptionMethod
     *         encryption method
     * @param encryptionKeyReference
     *         key to be used to encrypt the data
     */
    public EncryptedJwtFactory(final JweAlgorithm encryptionAlgorithm,
                               final EncryptionMethod encryptionMethod,
                               final SecretReference<DataEncryptionKey> encryptionKeyReference) {
        // Null arguments are rejected at construction, so a bad configuration shows up before the
        // first JWT is built.
        this.encryptionAlgorithm = Objects.requireNonNull(encryptionAlgorithm,
                                                          "The 'encryptionAlgorithm' cannot be null");
        this.encryptionMethod = Objects.requireNonNull(encryptionMethod, "The 'encryptionMethod' cannot be null");
        this.encryptionKeyReference = Objects.requireNonNull(encryptionKeyReference,
                                                             "The 'encryptionKeyReference' cannot be null");
    }

    /** {@inheritDoc} */
    @Override
    protected Promise<EncryptedJwtBuilder, NoSuchSecretException> jwtBuilder() {
        // The key is taken from the reference on every call rather than held by the factory. The
        // kid header carries its stable id so the recipient can pick the matching decryption key.
        // alg names how the content key is protected, enc the content cipher.
        return encryptionKeyReference.getAsync()
                                     .then(encryptionKey -> BUILDER_FACTORY.jwe(encryptionKey)
                                                                           .headers()
                                                                           .kid(encryptionKey.getStableId())
                                                                           .enc(encryptionMethod)
                                                                           .alg(encryptionAlgorithm)
                                                                           .done());
    }
}
