package org.braledex.openig.secrets;

import java.time.Clock;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.util.JsonValues;
import org.braledex.openig.util.PredicateUtil;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretConstraint;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyType;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;

/**
 * Reusable utility methods about secrets.
 */
public final class SecretsUtils {

    /**
     * Default lease expiry duration.
     */
    static final Duration DEFAULT_LEASE_EXPIRY_DURATION = Duration.duration(5L, TimeUnit.MINUTES);

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private SecretsUtils() {
    }

    /**
     * Extract the lease expiry {@link java.time.Duration Duration} from configuration.
     *
     * @param leaseExpiryConfiguration configuration
     */
    static java.time.Duration leaseExpiry(JsonValue leaseExpiryConfiguration) {
        // The two placeholders take the default's value and unit, giving "Using default '5
        // Minutes' instead."
        String defaultUseMessage = "Using default '{} {}' instead.";

        // A missing entry gives an empty Optional, which falls through to the five-minute default.
        Optional<Duration> leaseExpiry =
                leaseExpiryConfiguration.as(JsonValues.optionalOf(JsonValueFunctions.duration()));
        // Unlimited is checked before zero, and whichever rejects first stops the chain, so at
        // most one warning is logged. For example, "10 seconds" gives PT10S, while "0 seconds"
        // warns and gives PT5M.
        return leaseExpiry
                .filter(PredicateUtil.andLog(p -> !p.isUnlimited(), l -> {
                    l.warn("[{}] Unlimited duration can not be used for lease expiry. " + defaultUseMessage,
                            leaseExpiryConfiguration.getPointer(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getValue(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getUnit().toChronoUnit());
                }))
                .filter(PredicateUtil.andLog(p -> !p.isZero(), l -> {
                    l.warn("[{}] Zero duration can not be used for lease expiry. " + defaultUseMessage,
                            leaseExpiryConfiguration.getPointer(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getValue(),
                            DEFAULT_LEASE_EXPIRY_DURATION.getUnit().toChronoUnit());
                }))
                .map(Duration::toJavaDuration)
                .orElseGet(DEFAULT_LEASE_EXPIRY_DURATION::toJavaDuration);
    }

    /**
     * Verifies that a {@link CryptoKey} from the secrets service is of a certain specific type, and
     * provides an explanation of the problem if that is not the case.
     *
     * @param expected the KeyType we require.
     * @return a SecretConstraint that tests for and explains the KeyType problem.
     */
    public static SecretConstraint<CryptoKey> allowedKeyType(KeyType expected) {
        // The constraint's toString supplies the explanation when a key fails the type check.
        return new SecretConstraint<CryptoKey>() {
            @Override
            public boolean isSatisfiedBy(CryptoKey cryptoKey) {
                // Only keys whose type is exactly the expected one pass.
                return cryptoKey.getKeyType() == expected;
            }

            @Override
            public String toString() {
                return String.format("'Required key must be type of '%s'' ", expected);
            }
        };
    }

    /**
     * Returns the secrets provider of the {@code secretsProvider} attribute: a provider, a store or a list of
     * stores, or the name of a {@link SecretsService} heap object (wrapped in a {@link SecretsServiceProvider}).
     * Without the attribute, a provider with no store is returned, which finds no secret.
     *
     * @param logger the logger of the caller
     * @param config the configuration holding the attribute
     * @param heap the heap of the objects
     * @return the secrets provider
     * @throws HeapException if the attribute names no provider, store or service
     */
    public static SecretsProvider getSecretsProviderOrSecretsService(Logger logger, JsonValue config, Heap heap)
            throws HeapException {
        Clock clock = heap.get("Clock", Clock.class);
        JsonValue provider = config.get("secretsProvider");
        if (provider.isNull()) {
            logger.debug("[{}] No secretsProvider configured", config.getPointer());
            return new SecretsProvider(clock);
        }
        if (provider.isString() && heap.resolve(provider, Object.class) instanceof SecretsService service) {
            return new SecretsServiceProvider(service, clock);
        }
        return provider.as(SecretsProviderHeaplet.secretsProvider(heap));
    }

    /**
     * Returns the active key of the purpose a secret id names.
     *
     * @param secretsProvider the provider of the key
     * @param secretId the secret id
     * @param type the type of the key
     * @param <K> the type of the key
     * @return the active key
     * @throws NoSuchSecretException if the provider has no such key
     */
    public static <K extends CryptoKey> K retrieveCryptoKeyFromSecretId(SecretsProvider secretsProvider,
                                                                     JsonValue secretId,
                                                                     Class<K> type) throws NoSuchSecretException {
        return secretsProvider.getActiveSecret(secretId.as(JsonValues.purposeOf(type))).getOrThrowIfInterrupted();
    }

    /**
     * Returns a reference to a password: the active secret of {@code passwordSecretId}, or else the deprecated
     * clear text {@code password}.
     *
     * @param secretsProvider the provider of the secret
     * @param passwordSecretId the secret id of the password
     * @param password the password in clear text
     * @param logger the logger of the caller
     * @return the reference to the password
     * @throws HeapException if neither is set
     */
    public static SecretReference<GenericSecret> retrievePasswordAsReference(SecretsProvider secretsProvider,
                                                                            JsonValue passwordSecretId,
                                                                            JsonValue password,
                                                                            Logger logger) throws HeapException {
        if (passwordSecretId.isNotNull()) {
            return secretsProvider.createActiveReference(passwordSecretId.as(JsonValues.purposeOf(GenericSecret.class)));
        }
        if (password.isNotNull()) {
            logger.warn("[{}] The 'password' attribute is deprecated, use 'passwordSecretId' instead",
                        password.getPointer());
            return SecretReference.constant(GenericSecret.password(password.asString().toCharArray()));
        }
        throw new HeapException("Either 'passwordSecretId' or 'password' must be configured");
    }

    /**
     * Returns the bytes of a secret: the active secret of {@code secretId}, or else the deprecated base64 encoded
     * {@code base64Secret}; {@code null} if neither is set.
     *
     * @param secretsProvider the provider of the secret
     * @param secretId the secret id
     * @param base64Secret the base64 encoded secret
     * @param logger the logger of the caller
     * @return the bytes of the secret, or {@code null}
     * @throws NoSuchSecretException if the provider has no such secret, or the base64 value is not valid
     */
    public static byte[] getPasswordSecretIdOrPasswordAsByte(SecretsProvider secretsProvider,
                                                             JsonValue secretId,
                                                             JsonValue base64Secret,
                                                             Logger logger) throws NoSuchSecretException {
        if (secretId.isNotNull()) {
            return secretsProvider.getActiveSecret(secretId.as(JsonValues.purposeOf(GenericSecret.class)))
                                  .getOrThrowIfInterrupted()
                                  .reveal(byte[]::clone);
        }
        if (base64Secret.isNull()) {
            return null;
        }
        logger.warn("[{}] A secret in clear text is deprecated, use a secret id instead", base64Secret.getPointer());
        try {
            return Base64.getDecoder().decode(base64Secret.asString());
        } catch (IllegalArgumentException e) {
            throw new NoSuchSecretException("The secret is not base64 encoded", e);
        }
    }
}
