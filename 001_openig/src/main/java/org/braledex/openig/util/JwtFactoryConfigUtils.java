/*
 * Builds a JWT factory from a JSON configuration held in the heap. jwtFactory returns a function,
 * and each time it is applied it chooses a factory from the config. A top-level "encryption" block
 * yields an encrypted-only factory. A "signature" block yields a signed factory, which is wrapped
 * in a signed-then-encrypted factory when the signature block holds its own nested "encryption"
 * block. Both branches need a secrets provider under "secretsProvider", and settings are evaluated
 * against the heap properties before they are parsed.
 */
package org.braledex.openig.util;

import static org.braledex.openig.secrets.SecretsProviderHeaplet.secretsProvider;
import static org.braledex.openig.secrets.SecretsUtils.allowedKeyType;
import static org.braledex.openig.util.JsonValues.evaluated;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.JsonValues.secretReferenceOf;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jwe.JweAlgorithm;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.SigningManager;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.jwt.factory.EncryptedJwtFactory;
import org.braledex.openig.tools.jwt.factory.JwtFactory;
import org.braledex.openig.tools.jwt.factory.SignedJwtFactory;
import org.braledex.openig.tools.jwt.factory.SignedThenEncryptedJwtFactory;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper for JwtFactory configuration.
 */
@NoTypeInfo
public final class JwtFactoryConfigUtils {

    /**
     * Used only for trace messages that name which kind of JWT the chosen factory will produce.
     */
    private static final Logger logger = LoggerFactory.getLogger(JwtFactoryConfigUtils.class);

    private static final String ALGORITHM = "algorithm";
    private static final String ENCRYPTION = "encryption";
    /**
     * The same "secretId" key names the encryption secret inside an encryption block and the
     * signing secret inside a signature block.
     */
    private static final String ENCRYPTION_SECRET_ID = "secretId";
    private static final String INCLUDE_KEY_ID = "includeKeyId";
    private static final String METHOD = "method";
    private static final String SIGNATURE = "signature";
    // Location of the Secrets Service in the config.
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

    /**
     * Nothing is read when this is called; each application of the returned function parses the
     * given config and builds a new factory.
     */
    public static Function<JsonValue, JwtFactory, HeapException> jwtFactory(final Heap heap) {
        return config -> selectFactoryFrom(config, heap);
    }

    private static JwtFactory selectFactoryFrom(final JsonValue config, final Heap heap)
            throws HeapException {
        // Encryption is tested first, so a config with both top-level blocks gives an
        // encrypted-only factory and its signature block is ignored.
        if (config.isDefined(ENCRYPTION)) {
            final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER).required()
                                                          .as(secretsProvider(heap));
            final JsonValue encryptionConfig = config.get(ENCRYPTION);
            // Algorithm and method are both required and are evaluated against heap properties, so
            // property expressions are resolved before parsing.
            final JweAlgorithm encryptionAlg = JweAlgorithm
                    .parseAlgorithm(encryptionConfig.get(ALGORITHM)
                                                    .as(evaluated(heap.getProperties())).required().asString());
            final EncryptionMethod encryptionMethod = EncryptionMethod
                    .parseMethod(encryptionConfig.get(METHOD)
                                                 .as(evaluated(heap.getProperties())).required().asString());
            Purpose<DataEncryptionKey> secretId = encryptionConfig.get(ENCRYPTION_SECRET_ID)
                                                                  .as(evaluated(heap.getProperties())).required()
                                                                  .as(purposeOf(DataEncryptionKey.class));
            logger.trace("An {} JWT will be created.", encryptionAlg.isAuthenticated() ? "authenticated encrypted"
                    : "encrypted");

            // An authenticated algorithm narrows the purpose to SECRET keys through an
            // allowedKeyType constraint, while other algorithms leave the purpose unconstrained.
            if (encryptionAlg.isAuthenticated()) {
                secretId = secretId.withConstraints(allowedKeyType(KeyType.SECRET));
            }

            return new EncryptedJwtFactory(encryptionAlg, encryptionMethod,
                                           secretsProvider.createActiveReference(secretId));
        } else if (config.isDefined(SIGNATURE)) {
            final SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER).required()
                                                          .as(secretsProvider(heap));
            final JsonValue signConfig = config.get(SIGNATURE);

            // If includeKeyId is absent it defaults to true, so the signed factory gets a key id
            // unless the config turns this off.
            final boolean includeKeyId = signConfig.get(INCLUDE_KEY_ID)
                                                   .as(evaluated(heap.getProperties())).defaultTo(true).asBoolean();

            logger.trace("A {} JWT will be created.", signConfig.isDefined(ENCRYPTION) ? "signed then encrypted"
                    : "signed");
            // The nested encryption value is passed even when it is absent;
            // signedOrSignedThenEncryptedJwtFactory treats a missing block as "sign only".
            return signedFactory(signConfig, signConfig.get(ENCRYPTION), secretsProvider, heap, includeKeyId);
        } else {
            // A config with neither block is rejected, so no unprotected JWT factory can be built.
            throw new HeapException("Either 'signature' or 'encryption' blocks must be set. Unsecure JWT is not an "
                                            + "option.");
        }
    }

    private static JwtFactory signedFactory(final JsonValue signConfig, final JsonValue encryptionConfig,
                                            final SecretsProvider secretsProvider, final Heap heap,
                                            boolean includeKeyId) {
        // Unlike the encryption algorithm, the signing algorithm is optional and defaults to
        // "RS256" when absent.
        final JwsAlgorithm signAlgorithm = JwsAlgorithm
                .parseAlgorithm(signConfig.get(ALGORITHM)
                                          .as(evaluated(heap.getProperties())).defaultTo("RS256").asString());

        // The signing secret id is required and becomes a SigningKey reference resolved through
        // the same provider that the SigningManager wraps.
        final SecretReference<SigningKey> secretReference = signConfig.get(ENCRYPTION_SECRET_ID)
                                                                      .as(evaluated(heap.getProperties())).required()
                                                                      .as(secretReferenceOf(purposeOf(SigningKey.class),
                                                                                            secretsProvider));

        final SignedJwtFactory signedJwtFactory = new SignedJwtFactory(new SigningManager(secretsProvider),
                                                                       secretReference, signAlgorithm, includeKeyId);
        return signedOrSignedThenEncryptedJwtFactory(signedJwtFactory, encryptionConfig, secretsProvider, heap);
    }

    private static JwtFactory signedOrSignedThenEncryptedJwtFactory(final SignedJwtFactory signedJwtFactory,
                                                                    final JsonValue encryptionConfig,
                                                                    final SecretsProvider provider, final Heap heap) {
        // The whole nested block is evaluated once and then wrapped as an optional value; if it is
        // absent, the plain signed factory is returned, and otherwise it is mapped to a
        // signed-then-encrypted factory.
        return encryptionConfig.as(evaluated(heap.getProperties()))
                               .as(optional())
                               .map(buildSignedThenEncryptJwtFactory(signedJwtFactory, provider))
                               .orElse(signedJwtFactory);
    }

    private static java.util.function.Function<JsonValue, JwtFactory> buildSignedThenEncryptJwtFactory(
            final SignedJwtFactory signedJwtFactory,
            final SecretsProvider provider) {
        // rethrowFunction adapts a lambda that can throw so that it fits
        // java.util.function.Function, letting failures in required fields or parsing propagate
        // out of map().
        return rethrowFunction(encryptConfig -> {
            // The inner fields are not evaluated one by one because the whole block was already
            // evaluated at the call site; unlike the encryption-only branch, no key-type
            // constraint is added to the purpose.
            final JweAlgorithm encryptionAlg = JweAlgorithm
                    .parseAlgorithm(encryptConfig.get(ALGORITHM).required().asString());
            final EncryptionMethod encryptionMethod = EncryptionMethod
                    .parseMethod(encryptConfig.get(METHOD).required().asString());
            final Purpose<DataEncryptionKey> purpose = encryptConfig.get(ENCRYPTION_SECRET_ID).required()
                                                                    .as(purposeOf(DataEncryptionKey.class));

            return new SignedThenEncryptedJwtFactory(signedJwtFactory, encryptionAlg,
                                                     encryptionMethod, provider.createActiveReference(purpose));
        });
    }

    /**
     * Private, so the class serves only as a holder of static helpers.
     */
    private JwtFactoryConfigUtils() {
    }
}
