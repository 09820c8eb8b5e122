package org.braledex.openig.tools;

import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.util.Reject;

/**
 * Specific {@link ClientTlsOptions} used for HTTPS server.
 */
public class ServerTlsOptions extends ClientTlsOptions {

    /**
     * Allows to require, or not, server to authenticates client in a secured (HTTPS) context.
     */
    public enum ClientAuthentication {
        /** No need to authenticate the client. */
        NONE,
        /** Ask for client certificate but will continue connection if there are no certificates. */
        REQUEST,
        /** Reject the connection request if the client doesn't provide any certificate chain. */
        REQUIRED
    }

    /**
     * This is never null, because the constructor rejects null.
     */
    private final ClientAuthentication clientAuth;

    /**
     * New options for HTTPS server.
     * @param algorithm The secure socket protocol ({@code TLSv1}, {@code TLSv1.1}, {@code TLSv1.2}, ...) to be used.
     * @param managers The managers for server key manager.
     * @param trustManagers The managers for server trust manager.
     * @param ciphers The cipher suites to use.
     * @param protocols The protocols to enable.
     * @param enableAlpn Whether the Application-Layer Protocol Negotiation (ALPN) extension must be used or not.
     * @param clientAuth The client authentication configuration.
     */
    public ServerTlsOptions(String algorithm, KeyManager[] managers, TrustManager[] trustManagers,
                        List<String> ciphers, List<String> protocols, boolean enableAlpn,
                        ClientAuthentication clientAuth) {
        super(algorithm, managers, trustManagers, ciphers, protocols, enableAlpn);
        // No default applies. A null value fails at construction, so callers that want no client
        // certificates must pass NONE explicitly.
        this.clientAuth = Reject.checkNotNull(clientAuth);
    }

    /**
     * Returns the client authentication configuration (see {@link ClientAuthentication}).
     * @return the client authentication configuration.
     */
    public ClientAuthentication getClientAuthentication() {
        return clientAuth;
    }
}
