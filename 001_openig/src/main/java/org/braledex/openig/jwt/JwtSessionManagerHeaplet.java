/*
 * Builds the asynchronous JWT session manager described by this heaplet's configuration and
 * returns it from create(). The method first reads the heap Clock and a secrets provider, then
 * evaluates the configuration to get the session timeout, the cookie builder and the clock skew
 * allowance. It then picks one of two managers. If encryptionSecretId or the legacy keystore is
 * set, it builds an EncryptedThenSignedJwtSessionManager from an RSA-style key pair and an HMAC
 * signing handler. Otherwise it builds an AuthenticatedEncryptedJwtSessionManager whose symmetric
 * key comes either from authenticatedEncryptionSecretId or from an AES key generated at startup.
 */
package org.braledex.openig.jwt;

import static java.lang.String.format;
import static org.braledex.json.JsonValueFunctions.duration;
import static org.braledex.openig.http.protocol.CookieBuilder.builder;
import static org.braledex.openig.util.JsonValues.encryptionMethod;
import static org.braledex.openig.util.JsonValues.heapObjectNameOrPointer;
import static org.braledex.openig.util.JsonValues.optionalHeapObject;
import static org.braledex.openig.util.JsonValues.optionalOf;
import static org.braledex.openig.util.JsonValues.purposeOf;
import static org.braledex.openig.util.PredicateUtil.andLog;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.time.Clock;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.json.jose.jws.handlers.HmacSigningHandler;
import org.braledex.json.jose.jws.handlers.SigningHandler;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.secrets.SecretsUtils;
import org.braledex.openig.util.JsonValues;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.DataEncryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.KeyType;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and initialises a stateless session manager that allows to manage session in a Json Web Token and to store
 * the resulting JWT in a client cookie.
 *
 * The JWT session manager provides a lot of Heaplet configuration attributes in order to manage the way the JWT is
 * encrypted and/or signed.
 */
public class JwtSessionManagerHeaplet extends GenericHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(JwtSessionManagerHeaplet.class);

    /**
     * The session timeout default value, with time unit.
     */
    public static final String DEFAULT_SESSION_TIMEOUT = "30 minutes";

    // For encryption and compatibility with deprecated attribute
    private static final String KEYSTORE = "keystore";

    // Cookie configuration attribute
    private static final String COOKIE = "cookie";
    // For compatibility with deprecated attribute
    private static final String COOKIE_NAME = "cookieName";
    private static final String COOKIE_DOMAIN = "cookieDomain";

    // For encryption.
    private static final String AUTHENTICATED_ENCRYPTION_SECRET_ID = "authenticatedEncryptionSecretId";
    private static final String ENCRYPTION_SECRET_ID = "encryptionSecretId";

    /**
     * Validation failures throw HeapException before any key material is loaded: a zero timeout,
     * or authenticatedEncryptionSecretId combined with encryptionSecretId or keystore. Key lookup
     * errors surface later as HeapException from the helper methods.
     */
    @Override
    public Object create() throws HeapException {
        // The same Clock goes to whichever manager is built, together with the timeout and skew
        // allowance it uses for expiry.
        Clock clock = heap.get("Clock", Clock.class);
        SecretsProvider secretsProvider = SecretsUtils.getSecretsProviderOrSecretsService(logger, config, heap);

        // Most attributes are read from this evaluated copy. The key pair helpers read the raw
        // config instead and evaluate alias, password and passwordSecretId themselves.
        JsonValue evaluated = config.as(evaluatedWithHeapProperties());

        // An absent sessionTimeout falls back to "30 minutes". A value of "10 seconds" gives a ten
        // second session.
        Duration sessionTimeout = evaluated.get("sessionTimeout")
                .defaultTo(DEFAULT_SESSION_TIMEOUT)
                .as(duration());
        // Only a zero duration is rejected here. Any other parsed duration is passed on unchanged.
        if (sessionTimeout.isZero()) {
            throw new HeapException("sessionTimeout duration must be greater than 0");
        }

        // Compatibility with deprecated attribute
        boolean persistentCookie = evaluated.get("persistentCookie").defaultTo(false).asBoolean();
        // With a cookie object present, the legacy name and domain are ignored. This only produces
        // a warning, and the deprecation warnings below still fire.
        if (evaluated.isDefined(COOKIE) && (evaluated.isDefined(COOKIE_NAME) || evaluated.isDefined(COOKIE_DOMAIN))) {
            logger.warn("'cookie' attribute is used in this configuration. "
                    + "'cookieName' and/or 'cookieDomain' attribute values will NOT be taken into account.");
        }
        if (evaluated.isDefined(COOKIE_NAME)) {
            JsonValues.warnForDeprecation(evaluated, logger, COOKIE, COOKIE_NAME);
        }
        if (evaluated.isDefined(COOKIE_DOMAIN)) {
            JsonValues.warnForDeprecation(evaluated, logger, COOKIE, COOKIE_DOMAIN);
        }
        CookieBuilder cookieBuilder;
        if (evaluated.isDefined(COOKIE)) {
            // The cookie object is turned into a builder, with "openig-jwt-session" and "/" as the
            // defaults handed to the builder.
            cookieBuilder = evaluated.get(COOKIE)
                    .as(value -> builder(value, "openig-jwt-session", "/"));
        } else {
            // In the legacy form the name defaults to "openig-jwt-session" and the path is always
            // "/". The domain is taken from cookieDomain as given.
            cookieBuilder = builder(evaluated.get(COOKIE_NAME).defaultTo("openig-jwt-session").asString())
                    .domain(evaluated.get(COOKIE_DOMAIN).asString())
                    .path("/");
        }

        JsonValue skewAllowanceConfig = evaluated.get("skewAllowance");
        // The skew allowance is optional. If it is absent, or set to an unlimited duration (which
        // is logged as a warning and dropped by the filter), it becomes zero. For example, "5
        // seconds" yields a Java Duration of 5 s, while "unlimited" yields Duration.ZERO.
        java.time.Duration skewAllowance = skewAllowanceConfig
                .as(optionalOf(duration()))
                .filter(andLog(d -> !d.isUnlimited(),
                               l -> l.warn("[{}] Unlimited duration can not be used for skew allowance",
                                           skewAllowanceConfig.getPointer())))
                .map(Duration::toJavaDuration)
                .orElse(java.time.Duration.ZERO);

        // authenticatedEncryptionSecretId excludes both the current encryptionSecretId and the
        // deprecated keystore attribute, because those select the other manager.
        if (evaluated.isDefined(AUTHENTICATED_ENCRYPTION_SECRET_ID)
                && (evaluated.isDefined(ENCRYPTION_SECRET_ID) || evaluated.isDefined(KEYSTORE))) {
            throw new HeapException("Unable to configure JWT session with authenticatedEncryptionSecretId and"
                    + " encryptionSecretId attributes. Only one must be set.");
        }

        org.braledex.http.session.AsyncSessionManager sessionManager;
        // Either attribute selects the encrypt-then-sign manager, even when sharedSecret or
        // signatureSecretId is absent. In that case the HMAC key is random for this process.
        if (evaluated.isDefined(ENCRYPTION_SECRET_ID) || evaluated.isDefined(KEYSTORE)) { // then build EncryptedJwt
            // Both helpers throw HeapException on failure, so an unusable key pair stops creation
            // before the signing secret is read.
            KeyPair encryptionKeyPair = getKeyPair(secretsProvider);
            SigningHandler hmacSigningHandler = createHmacSigningHandler(secretsProvider, evaluated);
            sessionManager = new EncryptedThenSignedJwtSessionManager(encryptionKeyPair,
                                                                      cookieBuilder,
                                                                      clock,
                                                                      sessionTimeout,
                                                                      persistentCookie,
                                                                      skewAllowance,
                                                                      hmacSigningHandler);

        } else { // it will use AuthenticatedEncryptedJwtSession because no sign and no encryption configuration
            // Decryption keys are fetched through a supplier, so the provider-backed case queries
            // valid secrets at call time rather than once here.
            Supplier<Promise<Stream<DataDecryptionKey>, NeverThrowsException>> decryptionKeySupplier;
            SecretReference<DataEncryptionKey> encryptionSecretReference = null;
            if (evaluated.isDefined(AUTHENTICATED_ENCRYPTION_SECRET_ID)) { // use symmetric key from secret
                // Two purposes are derived from one secret id, one for encryption and one for
                // decryption. Both are constrained to KeyType.SECRET, so asymmetric keys stored
                // under that id are not matched.
                Purpose<DataDecryptionKey> dataDecryptionKeyPurpose =
                        evaluated.get(AUTHENTICATED_ENCRYPTION_SECRET_ID)
                                .as(purposeOf(DataDecryptionKey.class))
                                .withConstraints(keyType(KeyType.SECRET));
                Purpose<DataEncryptionKey> dataEncryptionKeyPurpose =
                        evaluated.get(AUTHENTICATED_ENCRYPTION_SECRET_ID)
                                .as(purposeOf(DataEncryptionKey.class))
                                .withConstraints(keyType(KeyType.SECRET));
                // Encryption uses the provider's single active secret, while decryption receives
                // every valid secret for the decryption purpose.
                encryptionSecretReference = secretsProvider.createActiveReference(dataEncryptionKeyPurpose);
                decryptionKeySupplier = () -> secretsProvider.getValidSecrets(dataDecryptionKeyPurpose);
            } else { // use symmetric key from scratch
                try {
                    // One builder holding one raw AES key is built twice, once with ENCRYPT usage
                    // and once with DECRYPT usage. The two keys therefore share the same material.
                    final SecretBuilder dataEncryptionKeyBuilder = generateSymmetricKeyFromScratch();
                    encryptionSecretReference = SecretReference.constant(
                            dataEncryptionKeyBuilder.keyUsages(Collections.singleton(KeyUsage.ENCRYPT))
                                                    .build(Purpose.DATA_ENCRYPTION));
                    DataDecryptionKey dataDecryptionKey =
                            dataEncryptionKeyBuilder.keyUsages(Collections.singleton(KeyUsage.DECRYPT))
                                                    .build(Purpose.DATA_DECRYPTION);
                    // The generated decryption key never changes, so the supplier returns an
                    // already completed promise of a one-element stream.
                    decryptionKeySupplier = () -> Promises.newResultPromise(Stream.of(dataDecryptionKey));
                } catch (NoSuchSecretException e) {
                    throw new HeapException(e);
                }
            }

            // The content encryption method defaults to A256GCM when encryptionMethod is not
            // configured.
            EncryptionMethod encryptionMethod = evaluated.get("encryptionMethod")
                                                         .defaultTo(EncryptionMethod.A256GCM.getName())
                                                         .as(encryptionMethod());

            sessionManager = new AuthenticatedEncryptedJwtSessionManager(encryptionSecretReference,
                                                                         decryptionKeySupplier,
                                                                         encryptionMethod,
                                                                         cookieBuilder,
                                                                         clock,
                                                                         sessionTimeout,
                                                                         persistentCookie,
                                                                         skewAllowance);
        }
        return sessionManager;
    }

    /**
     * Builds a secret constraint that accepts only keys whose type is exactly the given enum
     * constant.
     */
    private SecretConstraint<CryptoKey> keyType(KeyType given) {
        return key -> key.getKeyType() == given;
    }

    /**
     * Chooses the key pair source. When encryptionSecretId is non-null in the raw config it wins
     * over keystore. Both paths log a deprecation warning that points to
     * authenticatedEncryptionSecretId.
     */
    private KeyPair getKeyPair(SecretsProvider secretsProvider) throws HeapException {
        if (config.get(ENCRYPTION_SECRET_ID).isNotNull()) {
            JsonValues.warnForDeprecation(config, logger, AUTHENTICATED_ENCRYPTION_SECRET_ID, ENCRYPTION_SECRET_ID);
            try {
                DataDecryptionKey key = SecretsUtils.retrieveCryptoKeyFromSecretId(secretsProvider,
                                                                                   config.get(ENCRYPTION_SECRET_ID),
                                                                                   DataDecryptionKey.class);
                // The secret must expose a public key, otherwise keyPairFromKey throws.
                return keyPairFromKey(key);
            } catch (NoSuchSecretException e) {
                throw new HeapException("Can't build KeyPair from secret", e);
            }
        } else {
            return keyPairFromConfiguredKeyStore(secretsProvider);
        }
    }

    /**
     * Gets the encryption {@link KeyPair} from the configured keystore.
     *
     * @return the encryption {@link KeyPair}.
     * @throws HeapException
     *         If there is any exception while getting KeyPair.
     */
    private KeyPair keyPairFromConfiguredKeyStore(SecretsProvider secretsProvider) throws HeapException {
        // Only reached when encryptionSecretId is null in the raw config. A keystore reference
        // that does not resolve to a heap KeyStore ends in the HeapException below.
        JsonValue keystoreNode = config.get(KEYSTORE);
        KeyStore keyStore = keystoreNode.as(optionalHeapObject(heap, KeyStore.class));

        if (keyStore != null) {
            JsonValues.warnForDeprecation(config, logger, AUTHENTICATED_ENCRYPTION_SECRET_ID, KEYSTORE);
            JsonPointer pointer = keystoreNode.getPointer();
            // A second warning names the pointer's leaf, so the log shows which attribute to
            // replace and that alias and password go with it.
            logger.warn("[{}] The '{}' attribute is deprecated (along with 'alias' and 'password'/'passwordSecretId'),"
                                + " please use 'encryptionSecretId' instead", pointer, pointer.leaf());

            // alias is required. A missing alias fails here, before any password is resolved.
            String alias = config.get("alias").as(evaluatedWithHeapProperties()).required().asString();
            return keyPairFromKeyStore(keyStore, alias, passwordValue(secretsProvider));
        } else {
            throw new HeapException("Unable to load keystore configuration. "
                                            + "Invalid configuration for the JwtSession.");
        }
    }

    /**
     * Both the secret id and the plain password are evaluated. Choosing between them, and
     * reporting on them, is left to SecretsUtils.
     */
    private SecretReference<GenericSecret> passwordValue(SecretsProvider secretsProvider) throws HeapException {
        JsonValue passwordSecretIdValue = config.get("passwordSecretId").as(evaluatedWithHeapProperties());
        JsonValue passwordValue = config.get("password").as(evaluatedWithHeapProperties());
        return SecretsUtils.retrievePasswordAsReference(secretsProvider, passwordSecretIdValue, passwordValue, logger);
    }

    @VisibleForTesting
    static KeyPair keyPairFromKey(DataDecryptionKey dataDecryptionKey) throws HeapException {
        return dataDecryptionKey.getPublicKey()
                                .map(LambdaExceptionUtils.rethrowFunction(
                                        p -> {
                                            try {
                                                return new KeyPair(p, (PrivateKey) dataDecryptionKey.export(
                                                        KeyFormatRaw.INSTANCE));
                                            } catch (NoSuchSecretException e) {
                                                throw new HeapException(format("An error occurred when trying to export"
                                                                                       + " the key '%s'",
                                                                               dataDecryptionKey));
                                            }
                                        }))
                                .orElseThrow(() -> new HeapException(format("Unable to retrieve the key %s",
                                                                            dataDecryptionKey)));
    }

    private KeyPair keyPairFromKeyStore(KeyStore keyStore,
                                        String alias,
                                        SecretReference<GenericSecret> passwordSecretReference) throws HeapException {
        try {
            // The password is revealed only inside the callback that reads the key for the alias.
            Key key = passwordSecretReference.get()
                                             .revealAsUtf8(psw -> keyStore.getKey(alias, psw));
            // This test also catches a null key, which is what getKey returns when the alias has
            // no key entry.
            if (!(key instanceof PrivateKey)) {
                throw new HeapException(format("Either no Key[alias:%s] is available in KeyStore[ref:%s], or it is "
                                                       + "not a private key", alias,
                                               config.get(KEYSTORE).as(heapObjectNameOrPointer())));
            }
            // The public half of the pair comes from the certificate stored under the same alias
            // as the private key.
            Certificate cert = keyStore.getCertificate(alias);
            if (cert == null) {
                throw new HeapException(format("Cannot get Certificate[alias:%s] from KeyStore[ref:%s]", alias,
                                               config.get(KEYSTORE).as(heapObjectNameOrPointer())));
            }

            return new KeyPair(cert.getPublicKey(), (PrivateKey) key);
        } catch (GeneralSecurityException e) {
            throw new HeapException(format("Wrong password for Key[alias:%s] in KeyStore[ref:%s]",
                                           alias,
                                           config.get(KEYSTORE).as(heapObjectNameOrPointer())),
                                    e);
        } catch (NoSuchSecretException e) {
            throw new HeapException(format("Can't retrieve KeyStore[ref:%s] password value", alias), e);
        }
    }

    /**
     * The HMAC secret must come out to at least 256 bits. For example, 256 / Byte.SIZE = 32 bytes,
     * so a configured secret of 16 bytes is rejected and one of 32 or more bytes is accepted.
     */
    private SigningHandler createHmacSigningHandler(SecretsProvider secretsProvider, JsonValue evaluated)
            throws HeapException {
        byte[] secret;
        // With neither sharedSecret nor signatureSecretId set, a random 32-byte key is used.
        // Cookies signed with it stop verifying after a restart or on another instance.
        if (!evaluated.isDefined("sharedSecret") && !evaluated.isDefined("signatureSecretId")) {
            logger.warn("No shared secret have been configured for JWT session authenticity verification."
                                + "A temporary key will be used but this means that IG will not be able to verify any"
                                + " JWT session cookies after a configuration change, a server restart, nor will"
                                + " it be able to verify JWT session cookies signed by another IG server.");
            // Generate a random temporary secret for HMAC.
            secret = new byte[256 / Byte.SIZE];
            new SecureRandom().nextBytes(secret);
        } else {
            try {
                // signatureSecretId and sharedSecret are both passed on. Which one supplies the
                // bytes is decided inside SecretsUtils.
                secret = SecretsUtils.getPasswordSecretIdOrPasswordAsByte(secretsProvider,
                                                                          evaluated.get("signatureSecretId"),
                                                                          evaluated.get("sharedSecret"),
                                                                          logger);
            } catch (NoSuchSecretException e) {
                throw new HeapException("Can't retrieve secret", e);
            }
            // A null or empty result is rejected before the length check, so it gets its own
            // message.
            if (secret == null || secret.length == 0) {
                throw new HeapException("Shared secret base64 decoding gave an empty result that is not allowed");
            }
            if (secret.length < (256 / Byte.SIZE)) {
                throw new HeapException("Shared secret must be at least 256-bits base64 encoded");
            }
        }
        // The handler is built from the array before the local copy is overwritten with zeros on
        // the next line.
        SigningHandler signingHandler = new HmacSigningHandler(secret);
        Arrays.fill(secret, (byte) 0);
        return signingHandler;
    }

    /**
     * Generate a random symmetric key to sign and encrypt the session before the JwtSessionManager is created.
     *
     * @throws HeapException
     *          If there is an error during the {@code KeyGenerator} use.
     */
    private SecretBuilder generateSymmetricKeyFromScratch() throws HeapException {
        // Creates a 256-bit AES key with the default provider. NoSuchAlgorithmException is wrapped
        // in HeapException.
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            SecretKey rawKey = keyGen.generateKey();

            // The warning is logged each time this fallback runs, because the key lives only in
            // this process.
            logger.warn("JWT session support has been enabled but no key has been configured for authenticated"
                                + " encryption. A temporary key will be used but this means that IG will not be able"
                                + " to decrypt any JWT session cookies after a configuration change, a server"
                                + " restart, nor will it be able to decrypt JWT session cookies encrypted by another"
                                + " IG server.");
            // The builder is returned unbuilt with an expiry of Instant.MAX. The caller sets key
            // usages and purposes before each build.
            return new SecretBuilder().expiresAt(Instant.MAX).secretKey(rawKey);
        } catch (NoSuchAlgorithmException e) {
            throw new HeapException("Cannot build a random symmetric key for the JWT Session", e);
        }
    }
}
