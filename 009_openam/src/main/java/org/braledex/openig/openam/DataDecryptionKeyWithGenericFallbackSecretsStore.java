package org.braledex.openig.openam;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.DataDecryptionKey;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows the creation of a DataDecryptionKey from a byte[] or a SymmetricKey as a fallback if no DataDecryptionKey has
 * been found to decrypt the data.
 *
 * @deprecated <p>This class is only kept for backward compatibility.
 *  The secrets must be CryptoKey; support for other secrets will be removed.</p>
 */
@Deprecated(since = "2023.2.0")
class DataDecryptionKeyWithGenericFallbackSecretsStore implements SecretStore<DataDecryptionKey> {

    private static final Logger logger = LoggerFactory.getLogger(DataDecryptionKeyWithGenericFallbackSecretsStore.class);
    private final SecretsProvider secretsProvider;
    private final Purpose<DataDecryptionKey> expectedPurpose;
    private final Purpose<GenericSecret> fallbackPurpose;
    private final String keyType;
    /**
     * Set on first conversion so the deprecation warning is logged once per instance, not once per
     * secret.
     */
    private boolean hasBeenWarned = false;

    /**
     * Builds a new Data Decryption Key.
     * @param delegateProvider the provider of the secrets.
     * @param keyType the type of the key that is expected.
     * @param expectedPurpose the purpose of the secret that is expected with DataDecryptionKey_TYPE.
     * @param fallbackPurpose the purpose of the secret that is expected in case the purpose with
     * DataDecryptionKey_TYPE is not found, can be a byte[] or a SymetricKey. It will be used to create a
     * DataDecryptionKey.
     */
    DataDecryptionKeyWithGenericFallbackSecretsStore(SecretsProvider delegateProvider,
            String keyType,
            Purpose<DataDecryptionKey> expectedPurpose,
            Purpose<GenericSecret> fallbackPurpose) {
        this.secretsProvider = Objects.requireNonNull(delegateProvider);
        this.keyType = Objects.requireNonNull(keyType);
        this.expectedPurpose = Objects.requireNonNull(expectedPurpose);
        this.fallbackPurpose = Objects.requireNonNull(fallbackPurpose);
    }

    @Override
    public Class<DataDecryptionKey> getStoredType() {
        return DataDecryptionKey.class;
    }

    @Override
    public <S extends DataDecryptionKey> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        // Only the configured purpose is served. Any other purpose gets an empty stream rather
        // than a failure.
        if (!Objects.equals(expectedPurpose, purpose)) {
            logger.trace("Attempt to get active secret for incorrect purpose: requested purpose={}, configured purpose={}",
                        purpose, expectedPurpose);
            return Promises.newResultPromise(Stream.empty());
        }
        return secretsProvider.getValidSecrets(purpose).thenAsync(secretStream -> {
            // The stream is collected so it can be tested for emptiness and still be returned,
            // because a stream can be consumed only once.
            final List<S> secrets = secretStream.collect(Collectors.toList());
            if (!secrets.isEmpty()) {
                return Promises.newResultPromise(secrets.stream());
            }
            // The fallback is consulted only when the expected purpose yields no valid secret.
            // Each generic secret is then turned into a decryption key for the requested purpose.
            return secretsProvider.getValidSecrets(fallbackPurpose).then(genericSecretStream ->
                        genericSecretStream.map(genericKey -> toDataDecryptionKey(genericKey, purpose))
            );
        });
    }

    @Override
    public void refresh() { }

    @Override
    public <S extends DataDecryptionKey> Promise<S, NoSuchSecretException> getActive(final Purpose<S> purpose) {
        if (!Objects.equals(expectedPurpose, purpose)) {
            logger.trace("Attempt to get active secret for incorrect purpose: requested purpose={}, configured purpose={}",
                        purpose, expectedPurpose);
            // Unlike getValid, a mismatched purpose fails with NoSuchSecretException.
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }
        // Any failure of the primary lookup triggers the fallback. If the fallback fails too, its
        // failure becomes the result.
        return secretsProvider.getActiveSecret(purpose).thenCatchAsync(ignored -> getActiveFallback(purpose));
    }

    private <S extends DataDecryptionKey> Promise<S, NoSuchSecretException> getActiveFallback(final Purpose<S> purpose) {
        return secretsProvider.getActiveSecret(fallbackPurpose).then(genericSecret -> toDataDecryptionKey(genericSecret, purpose));
    }

    @Override
    public <S extends DataDecryptionKey> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name) {
        if (!Objects.equals(expectedPurpose, purpose)) {
            logger.trace("Attempt to get active secret for incorrect purpose: requested purpose={}, configured purpose={}",
                        purpose, expectedPurpose);
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }
        // The fallback lookup reuses the same secret name under the fallback purpose.
        return secretsProvider.getNamedSecret(purpose, name)
                .thenCatchAsync(ignored -> secretsProvider.getNamedSecret(fallbackPurpose, name)
                        .then(genericSecret -> toDataDecryptionKey(genericSecret, purpose)));
    }

    private <S extends DataDecryptionKey> S toDataDecryptionKey(final GenericSecret secretKey, final Purpose<S> originalPurpose) {
        // Called on every conversion. The log line appears only on the first call.
        warnForDeprecation();
        return secretKey.reveal(revealedKey -> {
            try {
                // The key is built with keyType as its algorithm and allows only DECRYPT. It
                // expires at Instant.MAX, so expiry never excludes it.
                return new SecretBuilder().secretKey(new SecretKeySpec(revealedKey, keyType))
                            .keyUsages(Collections.singleton(KeyUsage.DECRYPT))
                            .expiresAt(Instant.MAX)
                            .build(originalPurpose);
            } catch (NoSuchSecretException e) {
                // A build failure surfaces as IllegalStateException, not as NoSuchSecretException.
                throw new IllegalStateException("Impossible to translate a GenericSecret to a DataDecryptionKey.", e);
            }
        });
    }

    private void warnForDeprecation() {
        if (!hasBeenWarned) {
            hasBeenWarned = true;
            logger.warn("[DEPRECATED] The secret MUST be a CryptoKey."
                    + "Support for other secrets will be removed in a future versions.");
        }
    }
}
