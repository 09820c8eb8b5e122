package org.braledex.openig.tools;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.braledex.secrets.keys.SigningKey;

/**
 * TLS necessary configuration for using on the server side (not a single {@link KeyManager}, but an array with all
 * that is needed to support aliases, SNI, etc.), with a client authentication feature.
 */
public class ServerTlsOptions extends TlsOptions {

    /**
     * Describes the client authentication modes to use when requesting such information to clients.
     */
    public enum ClientAuthentication {
        /**
         * Do not request any client certificate.
         */
        NONE,
        /**
         * Request but do not fail if there is no client certificate nor none that we trust.
         */
        REQUEST,
        /**
         * Request client certificate and fail if there is no valid client certificate.
         */
        REQUIRED
    }

    /**
     * The client authentication needed mode.
     */
    private final ClientAuthentication clientAuth;

    /**
     * Configuration for SNI (Server Name Indication) support, or {@code null} if nothing is configured.
     */
    private final SniConfiguration sniConfiguration;

    /**
     * Create TLS options for a server using key managers and client  authentication.
     *
     * @param algorithm
     *         SSL protocol algorithm name to use
     * @param managers
     *         Key managers for this context (list of certificates)
     * @param trustManagers
     *         trust manager to check received certificate. {@code null} is acceptable and will use default JSSE value.
     * @param ciphers
     *         JSSE compatible cipher suites list.
     * @param protocols
     *         JSEE compatible protocol list
     * @param enableAlpn
     *         If ALPN should be enabled
     * @param clientAuth
     *         The client authentication requirement
     */
    public ServerTlsOptions(String algorithm,
                            KeyManager[] managers,
                            TrustManager[] trustManagers,
                            List<String> ciphers,
                            List<String> protocols,
                            boolean enableAlpn,
                            ClientAuthentication clientAuth) {
        // Key managers are required in this form. Because no SNI configuration is set,
        // sniConfiguration() returns empty.
        super(algorithm, Objects.requireNonNull(managers), trustManagers, ciphers, protocols, enableAlpn);
        // Required in both constructors. NONE is how to say no client certificate is requested.
        this.clientAuth = Objects.requireNonNull(clientAuth);
        this.sniConfiguration = null;
    }

    /**
     * Create TLS options for a server with SNI support and client authentication.
     *
     * @param algorithm
     *         SSL protocol algorithm name to use
     * @param trustManagers
     *         trust manager to check received certificate. {@code null} is acceptable and will use default JSSE value.
     * @param ciphers
     *         JSSE compatible cipher suites list.
     * @param protocols
     *         JSEE compatible protocol list
     * @param enableAlpn
     *         If ALPN should be enabled
     * @param clientAuth
     *         The client authentication requirement
     * @param sniConfiguration
     *         SNI configuration object
     */
    public ServerTlsOptions(String algorithm,
                            TrustManager[] trustManagers,
                            List<String> ciphers,
                            List<String> protocols,
                            boolean enableAlpn,
                            ClientAuthentication clientAuth,
                            SniConfiguration sniConfiguration) {
        // In SNI mode no key managers are passed, so getKeyManagers() returns null. Keys come from
        // the SniConfiguration instead.
        super(algorithm, null, trustManagers, ciphers, protocols, enableAlpn);
        this.clientAuth = Objects.requireNonNull(clientAuth);
        this.sniConfiguration = Objects.requireNonNull(sniConfiguration);
    }

    /**
     * Empty only for options built with the key-manager constructor.
     */
    public Optional<SniConfiguration> sniConfiguration() {
        return Optional.ofNullable(sniConfiguration);
    }

    public ClientAuthentication getClientAuthentication() {
        return clientAuth;
    }

    /**
     * Defines the SNI (Server Name Indication) supported configuration where the name used to reach the proxy is
     * mapped to the correct certificate to use on the server side.
     *
     * @param serverNames
     *         mapping of reachable host names to {@link SigningKey} to use.
     * @param defaultKey
     *         default certificate to use if the name does not correspond (can be the same value as one of the
     *         {@link #serverNames} above)
     */
    public record SniConfiguration(Map<String, SigningKey> serverNames, SigningKey defaultKey) {

        /**
         * Only non-null is checked. The map is stored as given, without a copy, and an empty map
         * is accepted.
         */
        public SniConfiguration {
            Objects.requireNonNull(serverNames);
            Objects.requireNonNull(defaultKey);
        }
    }
}
