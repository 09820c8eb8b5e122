package org.braledex.openig.tools;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.http.handler.HttpClientHandler;

/**
 * Expresses TLS options for clients. It copies the main TLS options and add a hostname verifier.
 */
public class ClientTlsOptions extends TlsOptions {

    /**
     * This is the only option added on top of TlsOptions. It is stored as given and is not checked
     * for null.
     */
    private final HttpClientHandler.HostnameVerifier hostnameVerifier;

    /**
     * Constructor with all elements.
     * @param algorithm the TLS algorithm to be used
     * @param managers {@link KeyManager}s used by this instance of {@link ClientTlsOptions}
     * @param trustManagers {@link TrustManager}s used by this instance of {@link ClientTlsOptions}
     * @param ciphers the cipher suites names to be used
     * @param protocols the TLS protocols to be used
     * @param enableAlpn true if ALPN should be enabled
     * @param hostnameVerifier the hostname verifier to be used
     */
    public ClientTlsOptions(
            final String algorithm,
            final KeyManager[] managers,
            final TrustManager[] trustManagers,
            final List<String> ciphers,
            final List<String> protocols,
            final boolean enableAlpn,
            final HttpClientHandler.HostnameVerifier hostnameVerifier) {
        // All the other options pass unchanged to TlsOptions. This class only adds the hostname
        // verifier.
        super(algorithm, managers, trustManagers, ciphers, protocols, enableAlpn);
        this.hostnameVerifier = hostnameVerifier;
    }

    /**
     * hostnameVerifier accessor.
     * @return hostnameVerifier to use
     */
    public HttpClientHandler.HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
}
