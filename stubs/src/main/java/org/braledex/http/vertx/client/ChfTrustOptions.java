// Stand-in for the outside HTTP library's Vert.x binding: Vert.x trust options from the client options.
package org.braledex.http.vertx.client;

import java.security.KeyStore;
import java.security.Provider;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.TrustManagerFactorySpi;

import io.vertx.core.net.TrustOptions;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.util.Options;

/**
 * Builds the Vert.x {@link TrustOptions} that trust what the {@link HttpClientHandler#OPTION_TRUST_MANAGERS}
 * trust managers trust.
 */
public final class ChfTrustOptions {

    private static final Provider PROVIDER = new Provider("ChfTrustManagers", "1.0", "Given trust managers") { };

    private ChfTrustOptions() {
    }

    /**
     * Returns Vert.x trust options using the trust managers of the given options.
     *
     * @param options the options holding {@link HttpClientHandler#OPTION_TRUST_MANAGERS}
     * @return the trust options, or {@code null} when no trust manager is set (Vert.x then keeps its default)
     */
    public static TrustOptions trustOptions(final Options options) {
        final TrustManager[] trustManagers = options.get(HttpClientHandler.OPTION_TRUST_MANAGERS);
        if (trustManagers == null || trustManagers.length == 0) {
            return null;
        }
        final TrustManager[] managers = trustManagers.clone();
        final TrustManagerFactorySpi spi = new TrustManagerFactorySpi() {
            @Override
            protected void engineInit(final KeyStore keyStore) {
            }

            @Override
            protected void engineInit(final ManagerFactoryParameters parameters) {
            }

            @Override
            protected TrustManager[] engineGetTrustManagers() {
                return managers.clone();
            }
        };
        return TrustOptions.wrap(new TrustManagerFactory(spi, PROVIDER, "given") { });
    }
}
