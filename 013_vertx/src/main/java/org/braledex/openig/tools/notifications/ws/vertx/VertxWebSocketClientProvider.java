/*
 * Factory that holds one Vert.x instance and builds a new VertxWebSocketClient on each newClient
 * call, passing every setting through unchanged.
 */
package org.braledex.openig.tools.notifications.ws.vertx;

import io.vertx.core.Vertx;

import java.util.Objects;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.util.time.Duration;

/**
 * Vertx client provider.
 */
public class VertxWebSocketClientProvider implements WebSocketClientProvider {

    private final Vertx vertx;

    public VertxWebSocketClientProvider(final Vertx vertx) {
        // Vert.x is null-checked here because the client constructor does not check it.
        this.vertx = Objects.requireNonNull(vertx);
    }

    @Override
    public VertxWebSocketClient newClient(final ClientTlsOptions tlsOptions,
                                          final ProxyOptions proxyOptions,
                                          final Duration connectionTimeout,
                                          final Duration idleTimeout,
                                          final JsonValue vertxConfig) {
        // Each call creates a separate Vert.x WebSocketClient, released only through that client's
        // own close.
        return new VertxWebSocketClient(vertx, tlsOptions,
                                        proxyOptions, connectionTimeout, idleTimeout, vertxConfig);
    }
}
