package org.braledex.openig.tools.notifications.ws.vertx;

import io.vertx.core.Vertx;

import org.braledex.json.JsonValue;
import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.ProxyOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.util.Reject;
import org.braledex.util.time.Duration;

/**
 * Implementation of {@link WebSocketClientProvider} using the Vertx client as provider.
 */
public class VertxWebSocketClientProvider implements WebSocketClientProvider {

    /**
     * Vertx instance.
     */
    private final Vertx vertx;

    /**
     * Create new client provider using the given vertx instance.
     * @param vertx Vertx instance.
     */
    public VertxWebSocketClientProvider(Vertx vertx) {
        // One Vert.x instance is shared by every client this provider creates.
        this.vertx = Reject.checkNotNull(vertx);
    }

    @Override
    public VertxWebSocketClient newClient(
            ClientTlsOptions tlsOptions,
            ProxyOptions proxyOptions,
            Duration connectionTimeout,
            Duration idleTimeout,
            JsonValue vertxConfig) {
        // Every call builds a separate client with its own HttpClient. Nothing is pooled, so each
        // client is released only by its own close().
        return new VertxWebSocketClient(vertx, tlsOptions, proxyOptions, connectionTimeout, idleTimeout, vertxConfig);
    }
}
