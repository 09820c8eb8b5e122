package org.braledex.openig.providers;

import org.braledex.http.Filter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.util.Options;

/**
 * Provides the filters that proxy WebSocket connections: one detecting the handshake requests, one tunnelling
 * them to the application.
 */
public interface WebSocketProxyFilterProvider {

    /**
     * Returns a new filter marking the WebSocket handshake requests, to be placed before the proxy filter.
     *
     * @return a new handshake detector filter
     */
    Filter newWebSocketHandshakeDetectorFilter();

    /**
     * Returns a new filter proxying the marked WebSocket handshake requests to the request URI.
     *
     * @param options the client options of the connections to the application
     * @param meterRegistry the registry of the proxy's metrics
     * @return a new WebSocket proxy filter
     */
    Filter newWebSocketProxyFilter(Options options, MeterRegistry meterRegistry);
}
