// Stand-in for the outside HTTP library's Vert.x binding: Vert.x key options from key managers or from keys by SNI name.
package org.braledex.http.vertx.client;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import io.vertx.core.Vertx;
import io.vertx.core.net.KeyCertOptions;

import org.braledex.secrets.keys.KeyFormatRaw;
import org.braledex.secrets.keys.SigningKey;

/**
 * Builds the Vert.x {@link KeyCertOptions} that present the keys of given key managers, or of given keys chosen
 * by the server name (SNI) a client asks for.
 */
public final class ChfKeyCertOptions {

    private static final Provider PROVIDER = new Provider("ChfKeyManagers", "1.0", "Given key managers") { };

    private ChfKeyCertOptions() {
    }

    /**
     * Returns Vert.x key options serving the given key managers.
     *
     * @param keyManagers the key managers, may be null
     * @return the key options, or {@code null} when there is no key manager
     */
    public static KeyCertOptions keyCertOptions(final KeyManager[] keyManagers) {
        if (keyManagers == null || keyManagers.length == 0) {
            return null;
        }
        return KeyCertOptions.wrap(keyManagerFactory(keyManagers.clone()));
    }

    /**
     * Returns Vert.x key options presenting, for the server name a client asks for (SNI), the key of that name
     * (exactly, else through a {@code *.} wildcard name covering one label), and the default key otherwise.
     * The server options must have SNI enabled for the names to be read.
     *
     * @param serverNames the keys by server name, such as {@code host.example.com} or {@code *.example.com}
     * @param defaultKey the key for any other name, or when the client names none
     * @return the key options
     */
    public static KeyCertOptions keyCertOptions(final Map<String, SigningKey> serverNames,
                                                final SigningKey defaultKey) {
        final Map<String, KeyManagerFactory> factories = new HashMap<>();
        serverNames.forEach((name, key) -> factories.put(name.toLowerCase(Locale.ROOT), keyManagerFactory(key)));
        final KeyManagerFactory defaultFactory = keyManagerFactory(defaultKey);
        return new KeyCertOptions() {
            @Override
            public KeyCertOptions copy() {
                return this;
            }

            @Override
            public KeyManagerFactory getKeyManagerFactory(final Vertx vertx) {
                return defaultFactory;
            }

            @Override
            public Function<String, KeyManagerFactory> keyManagerFactoryMapper(final Vertx vertx) {
                // null lets Vert.x use the default key
                return serverName -> {
                    final String name = serverName.toLowerCase(Locale.ROOT);
                    final KeyManagerFactory exact = factories.get(name);
                    final int dot = name.indexOf('.');
                    return exact != null || dot < 0 ? exact : factories.get("*" + name.substring(dot));
                };
            }
        };
    }

    private static KeyManagerFactory keyManagerFactory(final SigningKey key) {
        return keyManagerFactory(new KeyManager[] {new SigningKeyManager(key)});
    }

    private static KeyManagerFactory keyManagerFactory(final KeyManager[] managers) {
        final KeyManagerFactorySpi spi = new KeyManagerFactorySpi() {
            @Override
            protected void engineInit(final KeyStore keyStore, final char[] password) {
            }

            @Override
            protected void engineInit(final ManagerFactoryParameters parameters) {
            }

            @Override
            protected KeyManager[] engineGetKeyManagers() {
                return managers.clone();
            }
        };
        return new KeyManagerFactory(spi, PROVIDER, "given") { };
    }

    /** A key manager holding one signing key (a private key with its X.509 chain), under its stable id. */
    private static final class SigningKeyManager extends X509ExtendedKeyManager {

        private final String alias;
        private final String algorithm;
        private final PrivateKey privateKey;
        private final X509Certificate[] chain;

        SigningKeyManager(final SigningKey key) {
            this.alias = key.getStableId();
            this.algorithm = key.getKeyAlgorithm();
            this.privateKey = (PrivateKey) KeyFormatRaw.INSTANCE.export(key);
            this.chain = key.getCertificateChain().toArray(new X509Certificate[0]);
        }

        private String alias(final String keyType) {
            return keyType == null || keyType.equalsIgnoreCase(algorithm) ? alias : null;
        }

        @Override
        public String[] getClientAliases(final String keyType, final Principal[] issuers) {
            // Server keys only
            return null;
        }

        @Override
        public String chooseClientAlias(final String[] keyTypes, final Principal[] issuers, final Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(final String keyType, final Principal[] issuers) {
            return alias(keyType) == null ? null : new String[] {alias};
        }

        @Override
        public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
            return alias(keyType);
        }

        @Override
        public String chooseEngineServerAlias(final String keyType, final Principal[] issuers,
                                              final SSLEngine engine) {
            return alias(keyType);
        }

        @Override
        public X509Certificate[] getCertificateChain(final String name) {
            return alias.equals(name) ? chain.clone() : null;
        }

        @Override
        public PrivateKey getPrivateKey(final String name) {
            return alias.equals(name) ? privateKey : null;
        }
    }
}
