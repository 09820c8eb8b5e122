package org.braledex.openig.session.jwt;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.time.Clock;
import java.time.Instant;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.braledex.http.filter.Filters;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.openig.filter.SplitCookieFilter;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.secrets.SecretsProviderHeaplet;
import org.braledex.openig.secrets.SecretsUtils;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.PredicateUtil;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and initializes a session filter in a heap environment.
 * <pre>
 *     {@code
 *     {
 *         "config": {
 *             "cookie": object,
 *             "authenticatedEncryptionSecretId": expression<secret-id>,
 *             "secretsProvider": reference,
 *             "encryptionMethod": expression<string>,
 *             "skewAllowance": duration,
 *             "sessionTimeout": duration,
 *             "useCompression": expression<boolean>,
 *             "persistentCookie": expression<boolean>
 *         }
 *     }
 *     }
 * </pre>
 * <ul>
 *     <li>{@code cookie}: cookie builder to use for cookie creation (optional)</li>
 *     <li>{@code authenticatedEncryptionSecretId}: secret id or secret reference of the JWT secret (optional)</li>
 *     <li>{@code secretsProvider}: secrets provider, required when {@code authenticatedEncryptionSecretId}
 *     is set</li>
 *     <li>{@code encryptionMethod}: encryption method (optional)</li>
 *     <li>{@code skewAllowance}: allowed clock skew time (optional)</li>
 *     <li>{@code persistentCookie}: whether to use a persistent cookie (defaults to {@code false})
 *     (optional)</li>
 *     <li>{@code sessionTimeout}: session timeout (defaults to {@link JwtSessionFilterHeaplet#DEFAULT_SESSION_TIMEOUT})
 *     (optional)</li>
 *     <li>{@code useCompression}: whether to compress the claims set (defaults
 *     to {@code false}, in other terms: no compression) (optional)</li>
 * </ul>
 */
@NoTypeInfo
public class JwtSessionFilterHeaplet extends GenericHeaplet {

    /**
     * logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(JwtSessionFilterHeaplet.class);

    /**
     * Default session timeout (30 minutes = 1 800 000 milliseconds). This is actually used to
     * set the JWT expiry claim, but also for setting the cookie expiry if cookie
     * persistence is enabled.
     */
    public static final String DEFAULT_SESSION_TIMEOUT = "30 minutes";

    /**
     * Configuration property referencing the secrets provider.
     */
    static final String CONFIG_SECRETS_PROVIDER = "secretsProvider";

    /**
     * Default name of the JWT session cookie.
     */
    private static final String IG_JWT_SESSION_NAME = "openig-jwt-session";

    /**
     * Configuration property for the authenticated encryption secret id.
     */
    private static final String AUTHENTICATED_ENCRYPTION_SECRET_ID = "authenticatedEncryptionSecretId";

    /**
     * Configuration property for cookie builder info.
     */
    private static final String COOKIE = "cookie";

    /**
     * Purpose used to retrieve the generated decryption key when no {@link #AUTHENTICATED_ENCRYPTION_SECRET_ID} has
     * been provided.
     */
    private static final Purpose<DataDecryptionKey> DECRYPTION_PURPOSE =
            Purpose.purpose("jwt.session.manager.decryption.id", DataDecryptionKey.class);

    /**
     * Purpose used to retrieve the generated encryption key when no {@link #AUTHENTICATED_ENCRYPTION_SECRET_ID} has
     * been provided.
     */
    private static final Purpose<DataEncryptionKey> ENCRYPTION_PURPOSE =
            Purpose.purpose("jwt.session.manager.encryption.id", DataEncryptionKey.class);

    /**
     * Creates and initializes a session filter in a heap environment.
     */
    @Override
    public Object create() throws HeapException {

        Clock clock = heap.get("Clock", Clock.class);
        Duration sessionTimeout = config.get("sessionTimeout")
                .as(evaluatedWithHeapProperties())
                .defaultTo(DEFAULT_SESSION_TIMEOUT)
                .as(JsonValueFunctions.duration());

        // A zero timeout would give every new session an expiry equal to its creation time, so it
        // would expire at once. The default "30 minutes" is 1,800,000 ms.
        if (sessionTimeout.isZero()) {
            throw new HeapException("sessionTimeout duration must be greater than 0");
        }

        boolean persistentCookie = config.get("persistentCookie")
                .as(evaluatedWithHeapProperties())
                .defaultTo(false)
                .asBoolean();

        CookieBuilder cookieBuilder = config.get(COOKIE).as(evaluatedWithHeapProperties())
                .as(field -> CookieBuilder.builder(field, IG_JWT_SESSION_NAME, "/"));

        CompressionAlgorithm compressionAlgo = compressionAlgorithm(config.get("useCompression")
                .as(evaluatedWithHeapProperties())
                .defaultTo(false)
                .asBoolean());
        // Only DEF compression triggers the warning; NONE is the default when useCompression is
        // absent.
        if (!CompressionAlgorithm.NONE.equals(compressionAlgo)) {
            logger.warn("Compression can undermine the security of encryption."
                                + " You should evaluate this threat, according to your use case,"
                                + " before you enable compression and encryption.");
        }

        JsonValue skewAllowanceConfig = config.get("skewAllowance").as(evaluatedWithHeapProperties());
        // An unlimited skew is dropped with a warning, because it would make every session look
        // unexpired. An absent or rejected value becomes zero skew.
        Duration skewAllowance = skewAllowanceConfig.as(JsonValues.optionalOf(JsonValueFunctions.duration()))
                                                    .filter(PredicateUtil.andLog(
                                                            duration -> !duration.isUnlimited(),
                                                            log -> log.warn("[{}] Unlimited duration can not be used "
                                                                                    + "for skew allowance",
                                                                            skewAllowanceConfig.getPointer())))
                                                    .orElse(Duration.ZERO);

        // The split-cookie filter is placed ahead of the session filter and receives the same
        // cookie name, so it sees the request before the session is loaded and the response after
        // it is saved.
        return Filters.chainOf(new SplitCookieFilter(cookieBuilder.getName()),
                       Filters.newAsyncSessionFilter(new JwtSessionManager(cookieBuilder,
                                                                   clock,
                                                                   sessionTimeout,
                                                                   persistentCookie,
                                                                   skewAllowance,
                                                                   jwtEncoder(compressionAlgo))));
    }

    private JwtSessionManager.JwtEncoder jwtEncoder(CompressionAlgorithm compressionAlgo)
            throws HeapException {
        EncryptionMethod encryptionMethod = config.get("encryptionMethod")
                .as(evaluatedWithHeapProperties())
                .defaultTo(EncryptionMethod.A256GCM.getName())
                .as(JsonValues.encryptionMethod());

        // secretsProvider is required only when a secret id is configured; required() fails heap
        // creation if it is absent. Without a secret id, a temporary key is generated and the
        // provider setting is not read.
        if (config.isDefined(AUTHENTICATED_ENCRYPTION_SECRET_ID)) {
            SecretsProvider secretsProvider = config.get(CONFIG_SECRETS_PROVIDER)
                    .required()
                    .as(SecretsProviderHeaplet.secretsProvider(heap));

            return authenticatedEncryptionUsingProvidedSecret(compressionAlgo,
                                                              secretsProvider,
                                                              encryptionMethod);
        }

        return authenticatedEncryptionWithGeneratedKeys(compressionAlgo, encryptionMethod);
    }

    private AuthenticatedEncryptedJwtEncoder authenticatedEncryptionUsingProvidedSecret(
            CompressionAlgorithm compressionAlgo,
            SecretsProvider secretsProvider,
            EncryptionMethod encryptionMethod) {
        // Both purposes come from the same secret id, one typed for decryption and one for
        // encryption. The SECRET key-type constraint limits them to symmetric keys.
        Purpose<DataDecryptionKey> dataDecryptionKeyPurpose = config.get(AUTHENTICATED_ENCRYPTION_SECRET_ID)
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.purposeOf(DataDecryptionKey.class))
                .withConstraints(SecretsUtils.allowedKeyType(KeyType.SECRET));

        Purpose<DataEncryptionKey> dataEncryptionKeyPurpose = config.get(AUTHENTICATED_ENCRYPTION_SECRET_ID)
                .as(evaluatedWithHeapProperties())
                .as(JsonValues.purposeOf(DataEncryptionKey.class))
                .withConstraints(SecretsUtils.allowedKeyType(KeyType.SECRET));

        // Encryption always uses the provider's active key. Decryption resolves through the
        // provider by purpose, so other valid keys under the same id can still read older cookies.
        return new AuthenticatedEncryptedJwtEncoder(secretsProvider.createActiveReference(dataEncryptionKeyPurpose),
                                                    secretsProvider,
                                                    dataDecryptionKeyPurpose,
                                                    encryptionMethod,
                                                    compressionAlgo);
    }

    private AuthenticatedEncryptedJwtEncoder authenticatedEncryptionWithGeneratedKeys(
            CompressionAlgorithm compressionAlgo,
            EncryptionMethod encryptionMethod)
            throws HeapException {
        try {
            SecretBuilder dataEncryptionKeyBuilder = generateSymmetricKeyFromScratch();

            // The one builder is reused for both secrets. Setting key usages again before each
            // build gives the encrypt and decrypt keys the same key material and differing usages.
            SecretReference<DataEncryptionKey> dataEncryptionKeyReference =
                    SecretReference.constant(dataEncryptionKeyBuilder.keyUsages(Collections.singleton(KeyUsage.ENCRYPT))
                                                                             .build(ENCRYPTION_PURPOSE));
            DataDecryptionKey dataDecryptionKey = dataEncryptionKeyBuilder.keyUsages(Collections.singleton(KeyUsage.DECRYPT))
                                                                          .build(DECRYPTION_PURPOSE);
            // A private provider is created only to serve the generated decryption key under
            // DECRYPTION_PURPOSE. The encryption side uses the constant reference instead.
            SecretsProvider secretsProvider = new SecretsProvider(heap.get("Clock", Clock.class));
            secretsProvider.useSpecificSecretForPurpose(DECRYPTION_PURPOSE, dataDecryptionKey);

            return new AuthenticatedEncryptedJwtEncoder(dataEncryptionKeyReference,
                                                        secretsProvider,
                                                        DECRYPTION_PURPOSE,
                                                        encryptionMethod,
                                                        compressionAlgo);
        } catch (NoSuchSecretException e) {
            // Secret lookup failures during key setup are surfaced as heap creation errors.
            throw new HeapException(e);
        }
    }

    private static CompressionAlgorithm compressionAlgorithm(boolean useCompression) {
        return useCompression ? CompressionAlgorithm.DEF : CompressionAlgorithm.NONE;
    }

    /**
     * Extract a new {@link KeyPair} on a given {@link DataDecryptionKey}.
     * @param decryptionKey Key to be exported.
     *
     * @return A {@link KeyPair} containing a valid pair or keys.
     * @throws HeapException Unable to get the keys from the provided data decryption key.
     */
    @VisibleForTesting
    static KeyPair keyPairFromKey(final DataDecryptionKey decryptionKey) throws HeapException {
        // A key without a public key yields an error rather than a partial pair.
        return decryptionKey.getPublicKey()
                            .map(LambdaExceptionUtils.rethrowFunction(publicKey -> {
                                try {
                                    return new KeyPair(publicKey,
                                                       (PrivateKey) decryptionKey.export(KeyFormatRaw.INSTANCE));
                                } catch (NoSuchSecretException e) {
                                    throw new HeapException(String.format(
                                            "An error occurred when trying to export the key '%s'", decryptionKey));
                                }
                            }))
                            .orElseThrow(() -> new HeapException(String.format("Unable to retrieve the key %s",
                                                                               decryptionKey)));
    }

    /**
     * Generate a symmetric CEK valid for the complete IG server lifetime. It is not exported for cluster usage.
     * @return Returns the Key builder.
     * @throws HeapException Could not generate the AES secret keys.
     */
    private SecretBuilder generateSymmetricKeyFromScratch() throws HeapException {
        try {
            // The same 256-bit AES key backs both the encrypt and decrypt secrets. Its size
            // matches the default A256GCM method. It lives only in memory, so cookies from before
            // a restart or from another instance cannot be decrypted.
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey secretKey = keyGen.generateKey();

            logger.warn("JWT session support has been enabled but no key has been configured "
                                + "for authenticated encryption. A temporary key will be used but this means that "
                                + "IG will not be able to decrypt any JWT session cookies after a configuration "
                                + "change, a server restart, nor will it be able to decrypt JWT session cookies "
                                + "encrypted by another IG server.");
            // The Instant.MAX expiry keeps the generated key valid for the whole life of the
            // process, so it never stops being usable while sessions are live.
            return new SecretBuilder().expiresAt(Instant.MAX)
                                      .secretKey(secretKey);
        } catch (NoSuchAlgorithmException e) {
            throw new HeapException("Cannot build a random symmetric key for the JWT Session", e);
        }
    }
}
