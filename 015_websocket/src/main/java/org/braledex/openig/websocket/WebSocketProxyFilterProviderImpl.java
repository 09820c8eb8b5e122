package org.braledex.openig.websocket;

import io.vertx.core.Vertx;

import org.braledex.http.Filter;
import org.braledex.http.vertx.VertxUtils;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.providers.WebSocketProxyFilterProvider;
import org.braledex.util.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of the WebSocketProxyFilter provider using Vert.x underlying web-socket implementation.
 *
 */
public class WebSocketProxyFilterProviderImpl implements WebSocketProxyFilterProvider {

    /**
     * Log output from this provider appears under the provider interface's name.
     */
    private static final Logger logger = LoggerFactory.getLogger(WebSocketProxyFilterProvider.class);

    private final Vertx vertx;

    /**
     * Constructs a new provider using the given vertx instance configuring the web-socket engine.
     * @param vertx the vertx instance
     */
    public WebSocketProxyFilterProviderImpl(Vertx vertx) {
        this.vertx = vertx;
    }

    @Override
    public Filter newWebSocketHandshakeDetectorFilter() {
        return new WebSocketHandshakeDetectorFilter();
    }

    @Override
    public Filter newWebSocketProxyFilter(Options options,
                                          MeterRegistry meterRegistry) {
        // Each call creates a new WebSocket client from the options and a new coordinator that
        // registers its meters with the given registry.
        return new VertxWebSocketProxyFilter(vertx, VertxUtils.webSocketClientOptions(options, logger), meterRegistry);
    }
}
