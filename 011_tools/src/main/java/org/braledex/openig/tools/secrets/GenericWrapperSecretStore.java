package org.braledex.openig.tools.secrets;

import static java.util.Objects.requireNonNull;

import java.time.Clock;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Implements a {@link SecretStore} that returns {@link CryptoKey} objects, using a {@link SecretsProvider} as a source
 * of key availability.
 */
public final class GenericWrapperSecretStore implements SecretStore<CryptoKey> {

    private final SecretsProvider secretsProvider;
    private final Function<GenericSecret, SecretBuilder> mapper;

    /**
     * Creates a new {@link GenericWrapperSecretStore} instance.
     *
     * @param secretsProvider the provider of basic secrets used as a source of availability
     * @param algorithm       the algorithm for which the produced keys shall be suited
     * @param clock           the clock used to distinguish expired keys from valid ones
     * @return the secret store
     */
    public static GenericWrapperSecretStore secretKey(final SecretsProvider secretsProvider,
                                                      final String algorithm,
                                                      final Clock clock) {
        requireNonNull(secretsProvider);
        requireNonNull(algorithm);
        requireNonNull(clock);
        // Each raw secret's bytes become a SecretKeySpec for the given algorithm, and its expiry
        // time is carried over.
        return new GenericWrapperSecretStore(secretsProvider,
                secret -> new SecretBuilder().clock(clock)
                        .expiresAt(secret.getExpiryTime())
                        .secretKey(secret.reveal(key -> new SecretKeySpec(key, algorithm))));
    }

    private GenericWrapperSecretStore(final SecretsProvider secretsProvider,
                                      final Function<GenericSecret, SecretBuilder> mapper) {
        this.secretsProvider = requireNonNull(secretsProvider);
        this.mapper = requireNonNull(mapper);
    }

    @Override
    public Class<CryptoKey> getStoredType() {
        return CryptoKey.class;
    }

    @Override
    public <S extends CryptoKey> Promise<Stream<S>, NeverThrowsException> getValid(final Purpose<S> purpose) {
        // The label is kept but the type is switched to GenericSecret, so the provider is asked
        // for raw secrets under the same label; each one is then rebuilt as the requested key
        // type.
        final Purpose<GenericSecret> genericPurpose = Purpose.purpose(purpose.getLabel(), GenericSecret.class);
        return secretsProvider.getValidSecrets(genericPurpose)
                .then(secrets -> secrets.map(secret -> toCryptoKey(secret, purpose)));
    }

    /**
     * Nothing to reload: keys are derived from the provider on every getValid call.
     */
    @Override
    public void refresh() {
    }

    private <S extends CryptoKey> S toCryptoKey(GenericSecret secret, Purpose<S> purpose) {
        try {
            return mapper.apply(secret).build(purpose);
        } catch (NoSuchSecretException e) {
            // The failure is rethrown unchecked because it happens inside a stream map, which
            // cannot throw the checked exception. The stream is lazy, so it surfaces only when the
            // caller consumes it.
            throw new IllegalStateException("Failed to convert the GenericSecret to " + purpose.getSecretType(), e);
        }
    }
}
