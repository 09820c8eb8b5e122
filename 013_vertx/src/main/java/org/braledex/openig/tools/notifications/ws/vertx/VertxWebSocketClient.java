/*
 * Owns one Vert.x WebSocketClient built from TLS, proxy, timeout and raw Vert.x settings, and
 * creates adapters that connect through it. The settings are first gathered into a generic Options
 * set, proxy configuration is applied, and VertxUtils converts the result. The client sits in an
 * AtomicReference: close clears and closes it once, after which vertxClient is empty and adapters
 * fail in start.
 */
package org.braledex.openig.tools.notifications.ws.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.http.WebSocketClient;
import io.vertx.core.http.WebSocketClientOptions;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.json.JsonValue;
import org.braledex.openig.http.handler.HttpOptions;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.notifications.ws.HttpWebSocketClient;
import org.braledex.openig.tools.notifications.ws.WebSocketAdapterConfiguration;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket client implementation for Vertx.
 */
class VertxWebSocketClient implements HttpWebSocketClient {
    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketClient.class);

    private final Vertx vertx;

    /**
     * Null only after close; adapters read it on every start.
     */
    private final AtomicReference<WebSocketClient> client = new AtomicReference<>(null);

    /**
     * Default constructor.
     *
     * @param vertx
     *         the Vert.x instance
     * @param tlsOptions
     *         Optional TLS Options
     * @param proxyOptions
     *         Proxy options
     * @param connectionTimeout
     *         Connection timeout
     * @param idleTimeout
     *         Idle timeout
     * @param vertxConfig
     *         The WebSocket client configuration
     */
    VertxWebSocketClient(final Vertx vertx,
                         final ClientTlsOptions tlsOptions,
                         final ProxyOptions proxyOptions,
                         final Duration connectionTimeout,
                         final Duration idleTimeout,
                         final JsonValue vertxConfig) {
        // The Vert.x instance is not null-checked here; the provider checks it.
        this.vertx = vertx;
        // Convert options then create client
        final WebSocketClientOptions options =
                toWebSocketClientOptions(tlsOptions,
                                         Objects.requireNonNull(proxyOptions),
                                         Objects.requireNonNull(connectionTimeout),
                                         Objects.requireNonNull(idleTimeout),
                                         Objects.requireNonNull(vertxConfig));
        client.set(vertx.createWebSocketClient(options));
    }

    @VisibleForTesting
    static WebSocketClientOptions toWebSocketClientOptions(final ClientTlsOptions tlsOptions,
                                                           final ProxyOptions proxyOptions,
                                                           final Duration connectionTimeout,
                                                           final Duration idleTimeout,
                                                           final JsonValue vertxConfig) {
        final Options options = Options.defaultOptions();

        if (tlsOptions != null) {
            options.set(HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM, tlsOptions.getAlgorithm());
            options.set(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS, tlsOptions.getEnabledProtocolsList());
            options.set(HttpClientHandler.OPTION_SSL_CIPHER_SUITES, tlsOptions.getCipherSuitesList());
            options.set(HttpClientHandler.OPTION_KEY_MANAGERS, tlsOptions.getKeyManagers());
            options.set(HttpClientHandler.OPTION_TRUST_MANAGERS, tlsOptions.getTrustManagers());
            options.set(HttpClientHandler.OPTION_HOSTNAME_VERIFIER, tlsOptions.getHostnameVerifier());
        }

        options.set(HttpClientHandler.OPTION_CONNECT_TIMEOUT, connectionTimeout);
        options.set(HttpClientHandler.OPTION_SO_TIMEOUT, idleTimeout);
        options.set(HttpOptions.OPTION_VERTX_CLIENT_CONFIG, vertxConfig);

        // Apply the proxy settings to the options
        proxyOptions.configure(options).getOrThrowIfInterrupted();

        // Convert to Vertx web-socket client options
        return VertxUtils.webSocketClientOptions(options, logger);
    }

    @Override
    public VertxWebSocketAdapter newWebSocket(final WebSocketAdapterConfiguration configuration) {
        // The adapter keeps a reference to this client rather than the Vert.x client itself, so
        // adapters created before close fail to start afterwards.
        return new VertxWebSocketAdapter(vertx, this, configuration);
    }

    public void close() {
        // getAndSet makes repeated calls harmless: only the first call sees the client and closes
        // it.
        WebSocketClient currentClient = client.getAndSet(null);
        if (currentClient != null) {
            currentClient.close();
        }
    }

    /**
     * Empty once close has run; start checks this before connecting.
     */
    final Optional<WebSocketClient> vertxClient() {
        return Optional.ofNullable(client.get());
    }
}
