// Stand-in for the outside secrets library: a source of secrets.
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A source of secrets of a type.
 *
 * @param <T> the type of secrets it holds
 */
public interface SecretStore<T extends Secret> {

    /**
     * Returns the type of secrets the store holds; the provider asks it only for purposes of that type.
     *
     * @return the type
     */
    Class<T> getStoredType();

    /**
     * Returns all the valid secrets for a purpose, the active one first.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secrets, maybe none
     */
    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /**
     * Returns the secret to use now for a purpose; by default the first valid one that meets the purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} when there is none
     */
    default <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        return getValid(purpose).thenAsync(secrets -> secrets.filter(purpose::isSatisfiedBy)
                                                             .findFirst()
                                                             .map(Promises::<S, NoSuchSecretException>newResultPromise)
                                                             .orElseGet(() -> Promises.newExceptionPromise(
                                                                     new NoSuchSecretException(purpose))),
                                                  NeverThrowsException.neverThrownAsync());
    }

    /**
     * Returns the valid secret of a purpose with a stable id; by default looked up among the valid ones.
     *
     * @param purpose the purpose
     * @param name the stable id
     * @param <S> the type of secret
     * @return a promise of the secret, failing with {@link NoSuchSecretException} when there is none
     */
    default <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name) {
        return getValid(purpose).thenAsync(secrets -> secrets.filter(secret -> secret.getStableId().equals(name))
                                                             .findFirst()
                                                             .map(Promises::<S, NoSuchSecretException>newResultPromise)
                                                             .orElseGet(() -> Promises.newExceptionPromise(
                                                                     new NoSuchSecretException("No secret '" + name
                                                                             + "' for purpose " + purpose))),
                                                  NeverThrowsException.neverThrownAsync());
    }

    /** Drops what the store has cached, so that the next lookups read its source again. */
    default void refresh() {
    }
}
