// Stand-in for the outside secrets library: finds the secrets of a purpose in its secret stores.
package org.braledex.secrets;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.X509ExtendedKeyManager;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Finds the secrets of a purpose: a secret set for the purpose, else the store set for it, else the
 * default stores in order (those whose stored type fits the purpose). Only the secrets that meet the
 * purpose and have not expired by the provider's clock are given.
 */
public class SecretsProvider {

    private final Clock clock;
    private final Map<Purpose<?>, Secret> specificSecrets = new ConcurrentHashMap<>();
    private final Map<Purpose<?>, SecretStore<?>> activeStores = new ConcurrentHashMap<>();
    private volatile List<SecretStore<?>> defaultStores = List.of();

    /**
     * Creates a provider without stores.
     *
     * @param clock the clock that tells whether secrets have expired
     */
    public SecretsProvider(final Clock clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * (Re)sets the stores used for the purposes that have no store of their own.
     *
     * @param defaultStore the first store
     * @param additionalStores the other stores, in the order they are asked
     * @return this provider
     */
    public SecretsProvider setDefaultStores(final SecretStore<?> defaultStore,
                                            final SecretStore<?>... additionalStores) {
        final List<SecretStore<?>> stores = new ArrayList<>();
        stores.add(Objects.requireNonNull(defaultStore));
        stores.addAll(Arrays.asList(additionalStores));
        defaultStores = List.copyOf(stores);
        return this;
    }

    /**
     * Makes a store the only one used for a purpose (its label and type).
     *
     * @param store the store
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return this provider
     */
    public <S extends Secret> SecretsProvider setActiveStore(final SecretStore<? super S> store,
                                                             final Purpose<S> purpose) {
        activeStores.put(purpose, Objects.requireNonNull(store));
        return this;
    }

    /**
     * Makes this provider always give a secret for a purpose (its label and type), or, given null,
     * undoes it. This provider is changed in place.
     *
     * @param purpose the purpose
     * @param secret the secret, or null
     * @param <S> the type of secret
     * @return this provider
     */
    public <S extends Secret> SecretsProvider useSpecificSecretForPurpose(final Purpose<S> purpose, final S secret) {
        if (secret == null) {
            specificSecrets.remove(purpose);
        } else {
            specificSecrets.put(purpose, secret);
        }
        return this;
    }

    /**
     * Returns the secret to use now for a purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} when there is none
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(final Purpose<S> purpose) {
        return first(purpose, store -> store.getActive(purpose));
    }

    /**
     * Returns the valid secret of a purpose that has a stable id.
     *
     * @param purpose the purpose
     * @param name the stable id
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} when there is none
     */
    public <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(final Purpose<S> purpose,
                                                                              final String name) {
        return first(purpose, store -> store.getNamed(purpose, name))
                .thenAsync(secret -> name.equals(secret.getStableId())
                        ? Promises.newResultPromise(secret)
                        : Promises.newExceptionPromise(new NoSuchSecretException(
                                "No secret '" + name + "' for purpose " + purpose)));
    }

    /**
     * Returns all the valid secrets of a purpose, from all its stores.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secrets, maybe none
     */
    public <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(final Purpose<S> purpose) {
        final Secret specific = specificSecrets.get(purpose);
        if (specific != null) {
            return Promises.newResultPromise(Stream.of(specific).filter(secret -> isUsable(purpose, secret))
                                                   .map(purpose.getSecretType()::cast));
        }
        final List<Promise<Stream<S>, NeverThrowsException>> found = storesFor(purpose).stream()
                .map(store -> store.getValid(purpose))
                .collect(Collectors.toList());
        return Promises.<Stream<S>, NeverThrowsException>when(found)
                       .then(streams -> streams.stream()
                                               .flatMap(Function.identity())
                                               .filter(secret -> isUsable(purpose, secret)));
    }

    /**
     * Returns a reference to the active secret of a purpose, looked up again once the secret has expired.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return the reference
     */
    public <S extends Secret> SecretReference<S> createActiveReference(final Purpose<S> purpose) {
        return SecretReference.active(this, purpose, clock);
    }

    /**
     * Returns a key manager that presents the valid keys of a purpose (private key and certificate chain),
     * read at each handshake; their aliases are their stable ids.
     *
     * @param purpose the purpose, usually of signing keys
     * @return the key manager
     */
    public X509ExtendedKeyManager getKeyManager(final Purpose<? extends CryptoKey> purpose) {
        return new SecretsKeyManager(this, purpose);
    }

    /**
     * Returns a trust manager that trusts the certificates of the valid keys of the purposes.
     *
     * @param purposes the purposes, usually of verification keys
     * @param options the options, such as {@link SecretsTrustManager#ENABLE_REVOCATION_CHECKING}
     * @return the trust manager
     */
    public SecretsTrustManager getTrustManager(final Set<Purpose<? extends CryptoKey>> purposes,
                                               final Options options) {
        return new SecretsTrustManager(this, purposes, options);
    }

    /** Asks the stores in turn until one gives a usable secret; a secret set for the purpose comes first. */
    private <S extends Secret> Promise<S, NoSuchSecretException> first(
            final Purpose<S> purpose,
            final Function<SecretStore<Secret>, Promise<S, NoSuchSecretException>> lookup) {
        final Secret specific = specificSecrets.get(purpose);
        if (specific != null) {
            return isUsable(purpose, specific)
                    ? Promises.newResultPromise(purpose.getSecretType().cast(specific))
                    : Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }
        return first(storesFor(purpose).iterator(), purpose, lookup);
    }

    private <S extends Secret> Promise<S, NoSuchSecretException> first(
            final Iterator<SecretStore<Secret>> stores,
            final Purpose<S> purpose,
            final Function<SecretStore<Secret>, Promise<S, NoSuchSecretException>> lookup) {
        if (!stores.hasNext()) {
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }
        return lookup.apply(stores.next())
                     .thenAsync(secret -> isUsable(purpose, secret)
                             ? Promises.newResultPromise(secret)
                             : Promises.newExceptionPromise(new NoSuchSecretException(purpose)))
                     .thenCatchAsync(e -> first(stores, purpose, lookup));
    }

    @SuppressWarnings("unchecked")
    private List<SecretStore<Secret>> storesFor(final Purpose<?> purpose) {
        final SecretStore<?> active = activeStores.get(purpose);
        final List<SecretStore<?>> stores = active != null ? List.of(active) : defaultStores;
        return stores.stream()
                     .filter(store -> store.getStoredType().isAssignableFrom(purpose.getSecretType()))
                     .map(store -> (SecretStore<Secret>) store)
                     .collect(Collectors.toList());
    }

    private boolean isUsable(final Purpose<?> purpose, final Secret secret) {
        return secret.getExpiryTime().isAfter(clock.instant()) && purpose.isSatisfiedBy(secret);
    }
}
