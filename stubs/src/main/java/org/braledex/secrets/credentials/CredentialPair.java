// Stand-in for the outside secrets library: gives a principal with its secret when asked.
package org.braledex.secrets.credentials;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.util.promise.Promise;

/**
 * Gives a principal with its secret, the secret looked up at each call.
 *
 * @param <S> the type of secret
 */
@FunctionalInterface
public interface CredentialPair<S extends GenericSecret> {

    /**
     * Returns the principal with its current secret.
     *
     * @return a promise of the pair
     */
    Promise<PrincipalAndSecret, NoSuchSecretException> getAsync();

    /**
     * Returns a pair of a fixed principal and the secret a reference gives.
     *
     * @param principal the principal
     * @param secretReference the reference to the secret
     * @param <S> the type of secret
     * @return the pair
     */
    static <S extends GenericSecret> CredentialPair<S> fixedPrincipalCredentialPair(
            final String principal, final SecretReference<S> secretReference) {
        return () -> secretReference.getAsync().then(secret -> new PrincipalAndSecret(principal, secret));
    }
}
