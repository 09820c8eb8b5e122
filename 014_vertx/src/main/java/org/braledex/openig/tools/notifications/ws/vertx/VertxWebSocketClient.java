package org.braledex.openig.tools.notifications.ws.vertx;

import static org.braledex.http.handler.HttpClientHandler.OPTION_CONNECT_TIMEOUT;
import static org.braledex.http.handler.HttpClientHandler.OPTION_HOSTNAME_VERIFIER;
import static org.braledex.http.handler.HttpClientHandler.OPTION_KEY_MANAGERS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_CIPHER_SUITES;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS;
import static org.braledex.http.handler.HttpClientHandler.OPTION_SO_TIMEOUT;
import static org.braledex.http.handler.HttpClientHandler.OPTION_TRUST_MANAGERS;
import static org.braledex.openig.http.handler.HttpOptions.OPTION_VERTX_CLIENT_CONFIG;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.vertx.VertxUtils;
import org.braledex.json.JsonValue;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.notifications.ws.HttpWebSocketClient;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapterConfiguration;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for {@link VertxWebSocketAdapter}.
 * Delegates most of its public behaviour to a private {@link HttpClient}.
 * The main purpose of a {@code VertxWebSocketClient} is to hold settings related to the connection (proxy,
 * tls...) and delegate actions to execute once connected (vertx context).
 *
 * A VertxWebSocketClient can be closed. When closed, it will no longer be able to create Web Socket adapters.
 */
class VertxWebSocketClient implements HttpWebSocketClient {

    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketClient.class);

    /**
     * Vertx instance.
     */
    private final Vertx vertx;

    /**
     * Vertx Http Client, used to create the Web Socket connection.
     * Null value means the client has been closed.
     */
    private final AtomicReference<HttpClient> client = new AtomicReference<>(null);

    /**
     * Constructor.
     *
     * @param vertx             Vertx instance.
     * @param tlsOptions        Client-side TLS to support 2-way TLS authentication.
     * @param proxyOptions      Proxy options to go through an HTTP proxy.
     * @param connectionTimeout Connection timeout.
     * @param idleTimeout       Inactivity idle timeout.
     * @param vertxConfig       The Vertx specific configuration.
     */
    VertxWebSocketClient(final Vertx vertx,
                         final ClientTlsOptions tlsOptions,
                         final ProxyOptions proxyOptions,
                         final Duration connectionTimeout,
                         final Duration idleTimeout,
                         final JsonValue vertxConfig) {
        // tlsOptions may be null. The other settings are rejected if null.
        this.vertx = vertx;
        // The HttpClient is created eagerly and shared by every adapter this client creates. A
        // null reference marks the client as closed.
        this.client.set(vertx.createHttpClient(toHttpClientOptions(tlsOptions,
                                                                   Reject.checkNotNull(proxyOptions),
                                                                   Reject.checkNotNull(connectionTimeout),
                                                                   Reject.checkNotNull(idleTimeout),
                                                                   Reject.checkNotNull(vertxConfig))));
    }

    /**
     * Transforms arguments into a Vert.x {@link HttpClientOptions} object.
     *
     * @param tlsOptions        Client-side TLS to support 2-way TLS authentication.
     * @param proxyOptions      Proxy options to go through an HTTP proxy.
     * @param connectionTimeout Connection timeout.
     * @param idleTimeout       Inactivity idle timeout.
     * @param vertxConfig       The Vertx specific configuration.
     * @return An {@code HttpClientOptions} object.
     */
    @VisibleForTesting
    static HttpClientOptions toHttpClientOptions(final ClientTlsOptions tlsOptions,
                                                 final ProxyOptions proxyOptions,
                                                 final Duration connectionTimeout,
                                                 final Duration idleTimeout,
                                                 final JsonValue vertxConfig) {
        final Options options = Options.defaultOptions();
        // Without TLS options, the TLS settings stay at their defaults.
        if (tlsOptions != null) {
            options.set(OPTION_SSLCONTEXT_ALGORITHM, tlsOptions.getAlgorithm());
            options.set(OPTION_SSL_ENABLED_PROTOCOLS, tlsOptions.getEnabledProtocolsList());
            options.set(OPTION_SSL_CIPHER_SUITES, tlsOptions.getCipherSuitesList());
            options.set(OPTION_KEY_MANAGERS, tlsOptions.getKeyManagers());
            options.set(OPTION_TRUST_MANAGERS, tlsOptions.getTrustManagers());
            options.set(OPTION_HOSTNAME_VERIFIER, tlsOptions.getHostnameVerifier());
        }
        options.set(OPTION_CONNECT_TIMEOUT, connectionTimeout);
        options.set(OPTION_SO_TIMEOUT, idleTimeout);
        options.set(OPTION_VERTX_CLIENT_CONFIG, vertxConfig);
        // This waits for the proxy configuration to complete and throws if the thread is
        // interrupted while waiting.
        proxyOptions.configure(options).getOrThrowIfInterrupted();
        return VertxUtils.httpClientOptions(options, logger);
    }

    @Override
    public VertxWebSocketAdapter newWebSocket(final WebSocketAdapterConfiguration configuration) {
        // The adapter keeps a reference to this client and only fetches the HttpClient when it
        // starts, so close() affects adapters that have not started yet.
        return new VertxWebSocketAdapter(vertx, this, configuration);
    }

    @Override
    public void close() {
        // Swapping in null makes close idempotent. Only the first call closes the HttpClient, and
        // later calls do nothing.
        final HttpClient currentClient = client.getAndSet(null);
        if (currentClient != null) {
            currentClient.close();
        }
    }

    /**
     * @return Vertx open client or {@code Optional.empty} if the client has been closed.
     */
    final Optional<HttpClient> vertxClient() {
        // The result is empty once close() has run.
        return Optional.ofNullable(client.get());
    }
}
