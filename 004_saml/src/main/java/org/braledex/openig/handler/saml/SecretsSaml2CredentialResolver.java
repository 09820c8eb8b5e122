/*
 * Resolves SAML2 signing, decryption and encryption credentials for an entity and role by asking
 * registered secrets providers for secrets under a purpose label built from the role and entity
 * ID. Providers are added and removed at runtime through the package-private methods, and each
 * lookup walks them in the order they were added. Each resolve method first fails when no provider
 * is registered, then returns the result from the first provider that yields one. The two static
 * helpers build the purpose labels, and the two private converters turn keys into private keys or
 * X.509 certificates, returning null so stream filters can drop unusable entries. None of the
 * resolve methods reads the realm argument.
 */
package org.braledex.openig.handler.saml;

import com.google.inject.Singleton;
import com.sun.identity.saml2.common.SAML2Exception;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.braledex.openam.saml2.Saml2EntityRole;
import org.braledex.openam.saml2.crypto.signing.Saml2SigningCredentials;
import org.braledex.openam.saml2.plugins.Saml2CredentialResolver;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyDecryptionKey;
import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;
import org.braledex.util.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Saml2CredentialResolver} that uses the OpenIG secrets service.
 */
@Singleton
public class SecretsSaml2CredentialResolver implements Saml2CredentialResolver {
    private static final Logger logger = LoggerFactory.getLogger(SecretsSaml2CredentialResolver.class);
    private static final String NO_SECRETS_PROVIDERS_DEFINED = "No SecretsProviders have been defined";
    /**
     * Inserted between the lowercased role name and the entity ID to form a purpose label, so a
     * role whose enum name is SP and entity ID "x" give "sp.signing.x" or "sp.decryption.x".
     */
    private static final String SIGNING_SEPARATOR = ".signing.";
    private static final String DECRYPTION_SEPARATOR = ".decryption.";
    /**
     * A copy-on-write list, so a resolve loop iterates over a snapshot even while providers are
     * added or removed on another thread. Insertion order is lookup order, and nothing stops the
     * same provider from being added twice.
     */
    private final List<SecretsProvider> providers = new CopyOnWriteArrayList<>();

    /**
     * Constructs a {@link SecretsSaml2CredentialResolver}.
     */
    public SecretsSaml2CredentialResolver() {
        logger.trace("Instance created");
    }

    /**
     * Adds a {@link SecretsProvider} to the credential resolver.
     *
     * @param secretsProvider The {@link SecretsProvider}.
     */
    void addSecretsProvider(final SecretsProvider secretsProvider) {
        // Appends at the end, so a provider added later is consulted only after every earlier one
        // fails to supply the secret.
        providers.add(secretsProvider);
        logger.trace("Added SecretsProvider: {}", secretsProvider);
    }

    /**
     * Removes a {@link SecretsProvider} from the credential resolver.
     *
     * @param secretsProvider The {@link SecretsProvider}.
     */
    void removeSecretsProvider(final SecretsProvider secretsProvider) {
        // List.remove drops only the first matching occurrence, so a provider added twice stays
        // registered once.
        providers.remove(secretsProvider);
        logger.trace("Removed SecretsProvider: {}", secretsProvider);
    }

    @Override
    public Saml2SigningCredentials resolveActiveSigningCredential(final String realm,
                                                                  final String entityId,
                                                                  final Saml2EntityRole role)
            throws SAML2Exception {

        // Checked up front so "nothing configured" gives its own error instead of the generic
        // missing-secret one.
        if (providers.isEmpty()) {
            throw new SAML2Exception(NO_SECRETS_PROVIDERS_DEFINED);
        }
        logger.trace("Resolving active signing credential for entityID: {} and role: {}", entityId, role);
        final Purpose<SigningKey> purpose = getSigningPurpose(entityId, role);
        // The first provider whose active secret is found wins. A NoSuchSecretException is logged
        // at debug and the next provider is tried.
        for (final SecretsProvider provider : providers) {
            try {
                final SigningKey signingKey = provider.getActiveSecret(purpose).getOrThrowIfInterrupted();
                // Either converter may yield null, when the key cannot be exported raw or carries
                // no X.509 certificate, and that value is passed into the credentials as is.
                return new Saml2SigningCredentials(getPrivateKey(signingKey), getX509Certificate(signingKey));
            } catch (NoSuchSecretException e) {
                //Ignore, continue to use the next SecretsProvider
                logger.debug("Failed to find a signing credential for entityID: {} and role: {}", entityId, role, e);
            }
        }
        // Reached only when every provider reported the signing secret as missing. The wrapped
        // exception names the purpose that was looked up.
        throw new SAML2Exception(new NoSuchSecretException(purpose));
    }

    @Override
    public Set<X509Certificate> resolveValidSigningCredentials(final String realm,
                                                               final String entityId,
                                                               final Saml2EntityRole role)
            throws SAML2Exception {

        if (providers.isEmpty()) {
            throw new SAML2Exception(NO_SECRETS_PROVIDERS_DEFINED);
        }
        logger.trace("Resolving valid signing credentials for entityID: {} and role: {}", entityId, role);
        final Purpose<SigningKey> purpose = getSigningPurpose(entityId, role);
        for (final SecretsProvider provider : providers) {
            // Collects the certificates of all valid secrets from this provider, dropping secrets
            // without an X.509 certificate. The LinkedHashSet keeps the provider's order and
            // removes duplicates. Results from several providers are never merged: the first
            // provider with at least one usable certificate decides the answer.
            final Set<X509Certificate> certs = provider.getValidSecrets(purpose)
                                                       .getOrThrowIfInterrupted()
                                                       .map(this::getX509Certificate)
                                                       .filter(Objects::nonNull)
                                                       .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!certs.isEmpty()) {
                return certs;
            }
        }
        throw newSaml2Exception("signing", entityId, role.getName());
    }

    @Override
    public Set<PrivateKey> resolveValidDecryptionCredentials(final String realm,
                                                             final String entityId,
                                                             final Saml2EntityRole role)
            throws SAML2Exception {

        if (providers.isEmpty()) {
            throw new SAML2Exception(NO_SECRETS_PROVIDERS_DEFINED);
        }
        logger.trace("Resolving valid decryption credentials for entityID: {} and role: {}", entityId, role);
        // Each valid decryption secret is exported raw as a private key. Secrets that cannot be
        // exported become null and are filtered out, so a provider whose keys are all unexportable
        // counts as having none.
        final Purpose<KeyDecryptionKey> purpose = getDecryptionPurpose(entityId, role);
        for (final SecretsProvider provider : providers) {
            final Set<PrivateKey> keys = provider.getValidSecrets(purpose)
                                                 .getOrThrowIfInterrupted()
                                                 .map(this::getPrivateKey)
                                                 .filter(Objects::nonNull)
                                                 .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!keys.isEmpty()) {
                return keys;
            }
        }
        throw newSaml2Exception("decryption", entityId, role.getName());
    }

    @Override
    public Set<X509Certificate> resolveValidEncryptionCredentials(final String realm,
                                                                  final String entityId,
                                                                  final Saml2EntityRole role)
            throws SAML2Exception {

        if (providers.isEmpty()) {
            throw new SAML2Exception(NO_SECRETS_PROVIDERS_DEFINED);
        }
        logger.trace("Resolving valid encryption credentials for entityID: {} and role: {}", entityId, role);
        // Encryption certificates are read under the decryption purpose, so they come from the
        // same secrets whose private keys resolveValidDecryptionCredentials returns.
        final Purpose<KeyDecryptionKey> purpose = getDecryptionPurpose(entityId, role);
        for (final SecretsProvider provider : providers) {
            final Set<X509Certificate> certs = provider.getValidSecrets(purpose)
                                                       .getOrThrowIfInterrupted()
                                                       .map(this::getX509Certificate)
                                                       .filter(Objects::nonNull)
                                                       .collect(Collectors.toCollection(LinkedHashSet::new));
            if (!certs.isEmpty()) {
                return certs;
            }
        }
        throw newSaml2Exception("encryption", entityId, role.getName());
    }

    /**
     * Builds the message, logs it at error level and returns the exception rather than throwing
     * it, so callers write "throw newSaml2Exception(...)". For example, ("signing", "x", name)
     * gives "Failed to find signing credential for entityID: x and role: name".
     */
    private static SAML2Exception newSaml2Exception(final String credentialRole,
                                                    final String entityId,
                                                    final String role) {

        final String error = String.format("Failed to find %s credential for entityID: %s and role: %s",
                                           credentialRole,
                                           entityId,
                                           role);
        logger.error(error);
        return new SAML2Exception(error);
    }

    /**
     * Creates a {@link Purpose} for the specified entity ID and role.
     * <p>
     * E.g. {@literal sp.signing.https://openam.example.com:8443/openam}
     *
     * @param entityId The entity ID.
     * @param role The role.
     * @return The {@link Purpose} object.
     */
    @VisibleForTesting
    static Purpose<SigningKey> getSigningPurpose(final String entityId, final Saml2EntityRole role) {
        return Purpose.purpose(role.name().toLowerCase(Locale.ROOT) + SIGNING_SEPARATOR + entityId, SigningKey.class);
    }

    /**
     * Creates a {@link Purpose} for the specified entity ID and role.
     * <p>
     * E.g. {@literal sp.decryption.https://openam.example.com:8443/openam}
     *
     * @param entityId The entity ID.
     * @param role The role.
     * @return The {@link Purpose} object.
     */
    @VisibleForTesting
    static Purpose<KeyDecryptionKey> getDecryptionPurpose(final String entityId, final Saml2EntityRole role) {
        return Purpose.purpose(role.name().toLowerCase(Locale.ROOT) + DECRYPTION_SEPARATOR + entityId, KeyDecryptionKey.class);
    }

    /**
     * Returns the {@link PrivateKey} for the {@link CryptoKey} if it exists.
     *
     * @param cryptoKey The {@link CryptoKey}.
     * @return The {@link PrivateKey} for the {@link CryptoKey} or null if it is not available or exposable.
     */
    private PrivateKey getPrivateKey(final CryptoKey cryptoKey) {
        try {
            // Raw export of a private-key secret is expected to yield the PrivateKey itself. If
            // the secret cannot be exported, the NoSuchSecretException is logged at debug and null
            // is returned.
            return (PrivateKey) cryptoKey.export(KeyFormatRaw.INSTANCE);
        } catch (NoSuchSecretException e) {
            logger.debug("Not able to obtain the PrivateKey from the CryptoKey Id: {}", cryptoKey.getStableId(), e);
        }
        return null;
    }

    /**
     * Returns the {@link X509Certificate} for the {@link CryptoKey} if it exists.
     *
     * @param cryptoKey The {@link CryptoKey}.
     * @return The {@link X509Certificate} for the {@link CryptoKey} or null if it isn't available.
     */
    private X509Certificate getX509Certificate(final CryptoKey cryptoKey) {
        // An absent certificate becomes null so the caller's nonNull filter can skip it.
        return cryptoKey.getCertificate(X509Certificate.class).orElse(null);
    }

}
