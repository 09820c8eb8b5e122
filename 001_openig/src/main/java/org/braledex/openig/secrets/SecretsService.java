package org.braledex.openig.secrets;

import java.security.KeyStore;
import java.util.stream.Stream;

import javax.net.ssl.X509ExtendedKeyManager;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.SecretsTrustManager;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.util.Options;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A service for accessing secrets, which is backed by a SecretsProvider.
 */
public interface SecretsService {

    /**
     * Returns the active secret for the given purpose.
     *
     * @param purpose The purpose for which the secret will be used.
     * @param <S> The secret type
     *
     * @return The active secret for the given purpose, or an empty Promise if no secret can be found
     * for the given purpose.
     */
    <S extends Secret> Promise<S, NoSuchSecretException> getActiveSecret(Purpose<S> purpose);

    /**
     * Returns a secret by id for the given purpose.
     *
     * @param purpose The purpose for which the secret will be used.
     * @param name The id of the secret to be fetched.
     * @param <S> The secret type
     *
     * @return The specified secret for the given purpose, or an empty Promise if no secret can be found for
     * the given purpose.
     */
    <S extends Secret> Promise<S, NoSuchSecretException> getNamedSecret(Purpose<S> purpose,
                                                                        String name);

    /**
     * Returns a stream containing all valid secrets for the given purpose.
     *
     * @param purpose The purpose for which the secrets will be used.
     * @param <S> The secret type
     *
     * @return A stream of the secrets for the given purpose.  The stream could be empty if no secret can be found
     * for the given purpose.
     */
    <S extends Secret> Promise<Stream<S>, NeverThrowsException> getValidSecrets(Purpose<S> purpose);

    /**
     * Creates a new reference for a Purpose, which will look up the active secret if the returned reference
     * is used in an API which needs to specify a Secret.
     *
     * @param purpose The Purpose for which the reference is to be created.
     * @return The SecretReference
     */
    <S extends Secret> SecretReference<S> createActiveReference(Purpose<S> purpose);

    /**
     * Creates a new reference for a Purpose and named Secret, which will look up that specific Secret
     * if the returned reference is used in an API which needs to specify a Secret.
     *
     * @param purpose The Purpose for which the reference is to be created.
     * @param name The id of the specific Secret
     * @return The SecretReference
     */
    <S extends Secret> SecretReference<S> createNamedReference(Purpose<S> purpose, String name);

    /**
     * Returns a view of this SecretsProvider in which the specified Purpose will always use (and install) the
     * specific Secret given, with all other Purposes being backed by the provider in use before this method was
     * called.
     *
     * @param purpose The Purpose for which the secret is to be re-mapped.
     * @param secret The Secret that should be used for the given Purpose. This can be null, which would imply the
     *               Purpose re-mapping should be undone.
     *
     * @return A new SecretsProvider that supports the specific secret mapping; the original copy remains unchanged.
     */
    <S extends Secret> SecretsProvider useSpecificSecretForPurpose(Purpose<S> purpose, S secret);

    /**
     * (Re)sets the stores that should be used by this SecretsProvider to obtain Secrets.
     * If one of the stores changes, its expiry should also be reset.
     *
     * @param defaultStore A mandatory store that can satisfy all Purposes used (however unlikely). and to which
     * new Secrets will be added.
     * @param additionalStores An optional series of stores which can be used in-order to satisfy and Purpose mapping.
     * @return Returns this SecretsProvider object
     */
    SecretsProvider setDefaultStores(SecretStore<?> defaultStore, SecretStore<?>... additionalStores);

    /**
     * Returns a KeyStore instance that is backed by the current secrets and secrets stores. Support for the KeyStore
     * API is Optional - an implementation may throw a SecretException if it is not able to generate a
     * meaningful KeyStore.
     *
     * @param purpose The Purpose for which the KeyStore is to be exposed through the KeyStore API, such as an
     *                encryption key purpose, or a signing or verification key purpose. Currently,
     *                this purpose is interpreted as a KeyStore 'alias' (i.e. as a 'certificate name').
     * @return A KeyStore instance backed by this SecretsProvider.
     */
    <T extends CryptoKey> KeyStore asKeyStore(Purpose<T> purpose);

    /**
     * Returns an {@link X509ExtendedKeyManager} that is backed by a {@link KeyStore} using the given Purpose.
     *
     * @param purpose The Purpose to be used to search for keys.
     * @return The X509ExtendedKeyManager.
     */
    X509ExtendedKeyManager getKeyManager(Purpose<? extends CryptoKey> purpose);

    /**
     * Returns a key manager as before. See {@link #getKeyManager(Purpose)} for more detail, this method simply
     * takes a set of options to allow for configuration customization.
     *
     * @param purpose The purpose which the secrets must satisfy.
     * @param options key manager configuration options.
     * @return The X509ExtendedKeyManager.
     */
    X509ExtendedKeyManager getKeyManager(Purpose<? extends CryptoKey> purpose, Options options);

    /**
     * Searches for the named secret first. If the named secret can't be found, fallback on the valid secrets
     *
     * @param purpose The secret type
     * @param name The alias of the secret to get
     * @param <S> the secret type
     *
     * @return The specified secret for the given purpose, or the valid secrets for that purpose if the specified
     * secret could not be found
     */
    <S extends Secret> Promise<Stream<S>, NeverThrowsException> getNamedOrValidSecrets(Purpose<S> purpose,
                                                                                       String name);

    /**
     * Returns a SecretsTrustManager backed by the secrets that satisfy the given purpose.
     *
     * @param purpose The Purpose to be used to search for trusted keys.
     * @return The SecretsTrustManager
     */
    SecretsTrustManager getTrustManager(Purpose<? extends CryptoKey> purpose);

    /**
     * Returns the trust manager using the provided options as before.  See {@link #getTrustManager(Purpose)}
     * for more information.
     *
     * @param purpose The purpose which the secrets must satisfy.
     * @param options trust manager configuration options.
     * @return The SecretsTrustManager
     */
    SecretsTrustManager getTrustManager(Purpose<? extends CryptoKey> purpose, Options options);
}
