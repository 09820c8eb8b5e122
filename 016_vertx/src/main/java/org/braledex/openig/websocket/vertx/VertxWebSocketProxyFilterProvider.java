/*
 * Builds a Vert.x WebSocket proxy filter on the Vert.x instance given at construction. Each call
 * creates a new filter, and with it a new HTTP client configured from the supplied Options.
 */
package org.braledex.openig.websocket.vertx;

import io.vertx.core.Vertx;

import org.braledex.http.Filter;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.openig.websocket.WebSocketProxyFilterProvider;
import org.braledex.util.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a new {@link VertxWebSocketProxyFilter} instance with pre-configured Vert.x instance.
 */
public class VertxWebSocketProxyFilterProvider implements WebSocketProxyFilterProvider {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(VertxWebSocketProxyFilterProvider.class);

    private final Vertx vertx;

    /**
     * Creates new factory.
     *
     * @param vertx
     *         Vert.x instance
     */
    public VertxWebSocketProxyFilterProvider(Vertx vertx) {
        // Not checked for null here; it is first used when a filter is built.
        this.vertx = vertx;
    }

    @Override
    public Filter newWebSocketProxyFilter(Options options) {
        return new VertxWebSocketProxyFilter(vertx, VertxUtils.httpClientOptions(options, logger, true));
    }
}
