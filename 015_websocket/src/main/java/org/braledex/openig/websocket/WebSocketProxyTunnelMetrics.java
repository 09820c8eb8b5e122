/*
 * Tracks tunnels with a created counter that only grows and an active gauge that the registry
 * reads from a LongAdder. connection and disconnection must be paired per tunnel for the gauge to
 * stay accurate.
 */
package org.braledex.openig.websocket;

import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;

/**
 * Provides the number of created/active WebSocket proxy tunnels.
 */
class WebSocketProxyTunnelMetrics {

    private final Counter createdTunnels;
    /**
     * A LongAdder takes concurrent increments and decrements without locking; the gauge reads it
     * as a double.
     */
    private final LongAdder activeTunnels = new LongAdder();

    WebSocketProxyTunnelMetrics(MeterRegistry meterRegistry) {
        Objects.requireNonNull(meterRegistry, "MeterRegistry is required");
        this.createdTunnels = Counter.builder("ws.proxy.tunnels.created.total")
                .description("Number of created websocket proxy tunnels")
                .register(meterRegistry);
        Gauge.builder("ws.proxy.tunnels.active", activeTunnels, LongAdder::doubleValue)
                .description("Number of active websocket proxy tunnels")
                .register(meterRegistry);
    }

    /**
     * Both values rise here; only the active count falls again, in disconnection.
     */
    void connection() {
        activeTunnels.increment();
        createdTunnels.increment();
    }

    void disconnection() {
        activeTunnels.decrement();
    }
}
