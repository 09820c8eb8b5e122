/*
 * Holds the read, write and error counters for one side of the proxy, either client or
 * application, tagged per frame type or per exception class. The coordinator creates one instance
 * per side. Each pump counts received frames on its source's metrics and sent frames on its
 * peer's. So a frame forwarded from client to application counts as a client read and an
 * application write.
 */
package org.braledex.openig.websocket;

import io.vertx.core.http.WebSocketFrameType;

import java.util.Objects;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.openig.monitoring.Counters;
import org.braledex.openig.monitoring.Label;

/**
 * All the monitoring metrics captured by the WebSocket Pump.
 */
final class WebSocketProxyPumpMetrics {

    /**
     * The base name for all the metric names created by the websocket package.
     * All the metrics covered by this class must be prefixed by this attribute.
     */
    static final String WEBSOCKET_PROXY_PREFIX = "ws.proxy.";

    private final Counters read;
    private final Counters write;
    private final Counters error;

    static WebSocketProxyPumpMetrics clientSideWebSocketProxyPumpMetrics(MeterRegistry meterRegistry) {
        return new WebSocketProxyPumpMetrics("client", meterRegistry);
    }

    static WebSocketProxyPumpMetrics applicationSideWebSocketProxyPumpMetrics(MeterRegistry meterRegistry) {
        return new WebSocketProxyPumpMetrics("application", meterRegistry);
    }

    /**
     * Example: the name client gives ws.proxy.client.side.read.total,
     * ws.proxy.client.side.write.total and ws.proxy.client.side.errors.total.
     */
    private WebSocketProxyPumpMetrics(String name, MeterRegistry meterRegistry) {
        Objects.requireNonNull(meterRegistry, "MeterRegistry is required");

        this.read = new Counters(WEBSOCKET_PROXY_PREFIX + name + ".side.read.total",
                                 "Number of " + name + " side websocket proxy frames received", meterRegistry);
        this.write = new Counters(WEBSOCKET_PROXY_PREFIX + name + ".side.write.total",
                                  "Number of " + name + " side websocket proxy frames sent", meterRegistry);
        this.error = new Counters(WEBSOCKET_PROXY_PREFIX + name + ".side.errors.total",
                                  "Number of " + name + " side websocket proxy errors", meterRegistry);
    }

    void frameReceived(WebSocketFrameType frameType) {
        // The tag holds the frame type's enum name, such as TEXT or CLOSE.
        read.get(tags(frameType)).increment();
    }

    void frameSent(WebSocketFrameType frameType) {
        write.get(tags(frameType)).increment();
    }

    void error(Throwable cause) {
        error.get(tags(cause)).increment();
    }

    private Tags tags(WebSocketFrameType frameType) {
        return Tags.of(Label.WEBSOCKET_FRAME_TYPE.tag(frameType.name()));
    }

    private Tags tags(Throwable error) {
        // Only the simple class name is tagged, so equal exception types from different places
        // share one series.
        return Tags.of(Label.CLASS_NAME.tag(error.getClass().getSimpleName()));
    }
}
