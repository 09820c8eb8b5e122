/*
 * Builds one Vert.x HttpClient per instance from optional TLS settings and hands it to every
 * adapter created by newWebSocket, which open their sockets through vertxClient. Adapters check
 * isOpen before connecting, so once close has run, a later start reports an IOException to the
 * adapter's exception handler instead of connecting.
 */
package org.braledex.openig.tools.notifications.ws.vertx;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;

import java.net.URI;

import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.notifications.ws.HttpWebSocketClient;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;

/**
 * {@link HttpWebSocketClient} backed by its own Vert.x {@link HttpClient}, which is closed when this
 * client is closed.
 */
class VertxWebSocketClient implements HttpWebSocketClient {
    private final Vertx vertx;
    private final HttpClient client;
    /**
     * Set true at construction and false by close; nothing sets it back, so a closed client stays
     * closed.
     */
    private boolean isOpen;

    VertxWebSocketClient(Vertx vertx, ClientTlsOptions tlsOptions) {
        this.vertx = vertx;
        this.client = vertx.createHttpClient(tlsHttpClientOptions(tlsOptions));
        this.isOpen = true;
    }

    private static HttpClientOptions tlsHttpClientOptions(ClientTlsOptions tlsOptions) {
        final Options options = Options.defaultOptions();
        // With null TLS options, only the default options plus the socket timeout below reach
        // Vert.x.
        if (tlsOptions != null) {
            options.set(HttpClientHandler.OPTION_SSLCONTEXT_ALGORITHM, tlsOptions.getAlgorithm());
            options.set(HttpClientHandler.OPTION_SSL_ENABLED_PROTOCOLS, tlsOptions.getEnabledProtocolsList());
            options.set(HttpClientHandler.OPTION_SSL_CIPHER_SUITES, tlsOptions.getCipherSuitesList());
            options.set(HttpClientHandler.OPTION_KEY_MANAGERS, tlsOptions.getKeyManagers());
            options.set(HttpClientHandler.OPTION_TRUST_MANAGERS, tlsOptions.getTrustManagers());
        }
        // Unlimited, so a long-lived, idle notification socket is not cut off by a read timeout.
        options.set(HttpClientHandler.OPTION_SO_TIMEOUT, Duration.UNLIMITED);
        return VertxUtils.httpClientOptions(options);
    }

    @Override
    public VertxWebSocketAdapter newWebSocket(URI uri) {
        return new VertxWebSocketAdapter(vertx, this, uri);
    }

    @Override
    public void close() {
        this.isOpen = false;
        this.client.close();
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    final HttpClient vertxClient() {
        return client;
    }
}
