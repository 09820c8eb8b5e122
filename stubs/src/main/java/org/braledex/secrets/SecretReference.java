// Stand-in for the outside secrets library: a reference to a secret that is looked up when needed.
package org.braledex.secrets;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.function.Supplier;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A reference to a secret: either a constant one, or the active secret of a purpose, looked up again
 * once the secret it holds has expired or after {@link #refresh()}.
 *
 * @param <T> the type of secret
 */
public final class SecretReference<T extends Secret> {

    private final Supplier<Promise<T, NoSuchSecretException>> lookup;
    private final Clock clock;
    private volatile T secret;

    private SecretReference(final Supplier<Promise<T, NoSuchSecretException>> lookup, final Clock clock) {
        this.lookup = lookup;
        this.clock = clock;
    }

    /**
     * Returns a reference that always gives the same secret.
     *
     * @param secret the secret
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> constant(final T secret) {
        Objects.requireNonNull(secret);
        return new SecretReference<>(() -> Promises.newResultPromise(secret), Clock.systemUTC());
    }

    /**
     * Returns a reference to the active secret of a purpose in a provider.
     *
     * @param provider the provider
     * @param purpose the purpose
     * @param clock the clock that tells when the secret held has expired
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> active(final SecretsProvider provider,
                                                               final Purpose<T> purpose,
                                                               final Clock clock) {
        return new SecretReference<>(() -> provider.getActiveSecret(purpose), clock);
    }

    /**
     * Returns the secret, looking it up when none is held or the one held has expired.
     *
     * @return a promise of the secret
     */
    public Promise<T, NoSuchSecretException> getAsync() {
        final T held = secret;
        if (held != null && held.getExpiryTime().isAfter(Instant.now(clock))) {
            return Promises.newResultPromise(held);
        }
        return lookup.get().thenOnResult(found -> secret = found);
    }

    /**
     * Returns the secret, waiting for its lookup.
     *
     * @return the secret
     * @throws NoSuchSecretException when there is none
     */
    public T get() throws NoSuchSecretException {
        return getAsync().getOrThrowIfInterrupted();
    }

    /** Forgets the secret held, so that the next use looks it up again. */
    public void refresh() {
        secret = null;
    }
}
