package org.braledex.openig.tools.jwt.factory;

import java.util.Objects;

import org.braledex.json.jose.builders.JwsHeaderBuilder;
import org.braledex.json.jose.builders.SignedJwtBuilderImpl;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.promise.Promise;

/**
 * Create signed JWTs.
 *
 * <p>For example: {@code signingAlgorithm} -> {@link JwsAlgorithm#RS256}, {@code secretReference} ->
 * the RSA private key used to sign the JWT</p>
 */
public class SignedJwtFactory extends AbstractJwtFactory<SignedJwtBuilderImpl> {
    /** Algorithm used for signing the digest. */
    private final JwsAlgorithm signingAlgorithm;
    /** The secret used to sign the JWT. */
    private final SecretReference<SigningKey> secretReference;
    /** The {@link SigningManager}. */
    private final SigningManager signingManager;
    /** Whether or not to include the key-id within the JWT header. */
    private final boolean includeKeyId;

    /**
     * Constructs a new {@code SignedJwtFactory} including the key id within the JWT header. This is
     * equivalent to:
     *
     * <pre>
     * new SignedJwtFactory(signingManager, secretReference, signingAlgorithm, true);
     * </pre>
     *
     * @param signingManager
     *         signing manager
     * @param secretReference
     *         signing secret used to sign the JWT
     * @param signingAlgorithm
     *         algorithm used for signing the digest
     */
    public SignedJwtFactory(final SigningManager signingManager,
                            final SecretReference<SigningKey> secretReference,
                            final JwsAlgorithm signingAlgorithm) {
        // Defaults to including the key id in the header.
        this(signingManager, secretReference, signingAlgorithm, true);
    }

    /**
     * Constructs a new {@code SignedJwtFactory} with control of including the key id in the JWT header.
     *
     * @param signingManager
     *         signing manager
     * @param secretReference
     *         signing secret used to sign the JWT
     * @param signingAlgorithm
     *         algorithm used for signing the digest
     * @param includeKeyId
     *         whether or not to include the key id in the header
     */
    public SignedJwtFactory(final SigningManager signingManager,
                            final SecretReference<SigningKey> secretReference,
                            final JwsAlgorithm signingAlgorithm,
                            final boolean includeKeyId) {
        this.signingManager = Objects.requireNonNull(signingManager, "The 'signingManager' cannot be null");
        this.secretReference = Objects.requireNonNull(secretReference, "The 'secretReference' cannot be null");
        this.signingAlgorithm = Objects.requireNonNull(signingAlgorithm, "The 'signingAlgorithm' cannot be null");
        this.includeKeyId = includeKeyId;
    }

    /** {@inheritDoc} */
    @Override
    protected Promise<SignedJwtBuilderImpl, NoSuchSecretException> jwtBuilder() {
        // Also called by SignedThenEncryptedJwtFactory to build the inner signed JWT, so changes
        // here affect both factories.
        return secretReference.getAsync().then(this::signedJwtBuilder);
    }

    private SignedJwtBuilderImpl signedJwtBuilder(SigningKey signingKey) {
        // The alg header comes from configuration, not from the key, so the two must agree, for
        // example RS256 with an RSA private key.
        JwsHeaderBuilder headerBuilder = BUILDER_FACTORY.jws(signingManager.newSigningHandler(signingKey))
                                                        .headers()
                                                        .alg(signingAlgorithm);
        // Without a kid, the verifier must know which key to use by other means.
        if (includeKeyId) {
            headerBuilder.kid(signingKey.getStableId());
        }
        return headerBuilder.done();
    }
}
