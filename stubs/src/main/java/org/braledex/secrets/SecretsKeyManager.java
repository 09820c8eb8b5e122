// Stand-in for the outside secrets library: a TLS key manager backed by the keys of a purpose.
package org.braledex.secrets;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyFormatRaw;

/**
 * A key manager over the valid keys of a purpose that have a private key and an X.509 certificate chain,
 * read at each call; an alias is a key's stable id. Issuers are not taken into account.
 */
final class SecretsKeyManager extends X509ExtendedKeyManager {

    private final SecretsProvider provider;
    private final Purpose<? extends CryptoKey> purpose;

    SecretsKeyManager(final SecretsProvider provider, final Purpose<? extends CryptoKey> purpose) {
        this.provider = provider;
        this.purpose = purpose;
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return aliases(keyType);
    }

    @Override
    public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
        for (final String keyType : keyTypes) {
            final String[] aliases = aliases(keyType);
            if (aliases.length > 0) {
                return aliases[0];
            }
        }
        return null;
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyTypes, final Principal[] issuers,
                                          final SSLEngine engine) {
        return chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return aliases(keyType);
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        final String[] aliases = aliases(keyType);
        return aliases.length > 0 ? aliases[0] : null;
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        return chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return key(alias).map(key -> key.getCertificateChain().toArray(new X509Certificate[0])).orElse(null);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return key(alias).map(key -> (PrivateKey) KeyFormatRaw.INSTANCE.export(key)).orElse(null);
    }

    private String[] aliases(final String keyType) {
        return keys().stream()
                     .filter(key -> keyType == null || keyType.equalsIgnoreCase(key.getKeyAlgorithm()))
                     .map(Secret::getStableId)
                     .toArray(String[]::new);
    }

    private Optional<CryptoKey> key(final String alias) {
        return keys().stream().filter(key -> key.getStableId().equals(alias)).findFirst();
    }

    private List<CryptoKey> keys() {
        return provider.getValidSecrets(purpose)
                       .getOrThrowIfInterrupted()
                       .map(CryptoKey.class::cast)
                       .filter(key -> KeyFormatRaw.INSTANCE.export(key) instanceof PrivateKey)
                       .filter(key -> !key.getCertificateChain().isEmpty()
                               && key.getCertificateChain().stream().allMatch(X509Certificate.class::isInstance))
                       .collect(Collectors.toList());
    }
}
