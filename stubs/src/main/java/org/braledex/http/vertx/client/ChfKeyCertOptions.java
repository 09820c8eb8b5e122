// Stand-in for the outside HTTP library's Vert.x binding: Vert.x key options from key managers.
package org.braledex.http.vertx.client;

import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

import io.vertx.core.net.KeyCertOptions;

/**
 * Builds the Vert.x {@link KeyCertOptions} that present the keys of given key managers.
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
        final KeyManager[] managers = keyManagers.clone();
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
        return KeyCertOptions.wrap(new KeyManagerFactory(spi, PROVIDER, "given") { });
    }
}
