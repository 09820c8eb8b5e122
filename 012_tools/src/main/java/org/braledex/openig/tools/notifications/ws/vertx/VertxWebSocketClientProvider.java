package org.braledex.openig.tools.notifications.ws.vertx;

import io.vertx.core.Vertx;

import org.braledex.openig.tools.ClientTlsOptions;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.util.Reject;

/**
 * Creates Vert.x web socket clients from a vert.x instance.
 */
public class VertxWebSocketClientProvider implements WebSocketClientProvider {
    /**
     * Every newClient call creates a separate client with its own HttpClient on the shared Vertx
     * instance. The caller must close each one.
     */
    private final Vertx vertx;

    public VertxWebSocketClientProvider(Vertx vertx) {
        this.vertx = Reject.checkNotNull(vertx);
    }

    /**
     * Creates a new web socket client responsible for opening websocket.
     *
     * @param tlsOptions tls options
     *
     * @return web socket client implementation
     */
    @Override
    public VertxWebSocketClient newClient(ClientTlsOptions tlsOptions) {
        return new VertxWebSocketClient(vertx, tlsOptions);
    }
}
