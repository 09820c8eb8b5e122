// Stand-in for the outside HTTP library's Vert.x binding: Vert.x HTTP metrics recorded in a meter registry.
package org.braledex.http.vertx.monitoring;

import static java.util.Objects.requireNonNull;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.SocketAddress;
import io.vertx.core.spi.VertxMetricsFactory;
import io.vertx.core.spi.metrics.ClientMetrics;
import io.vertx.core.spi.metrics.HttpClientMetrics;
import io.vertx.core.spi.metrics.HttpServerMetrics;
import io.vertx.core.spi.metrics.VertxMetrics;
import io.vertx.core.spi.observability.HttpRequest;
import io.vertx.core.spi.observability.HttpResponse;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.monitoring.api.instrument.Timer;

/**
 * Records the HTTP server and client activity of a Vert.x instance in a {@link MeterRegistry}.
 * <p>
 * For each side ({@code server} and {@code client}) it registers:
 * <ul>
 * <li>{@code vertx.http.<side>.requests}: a timer of the request/response exchanges, tagged by
 * {@code method} and {@code code} (the response status, or {@code reset});</li>
 * <li>{@code vertx.http.<side>.active.requests}: a gauge of the exchanges in progress;</li>
 * <li>{@code vertx.http.<side>.active.connections}: a gauge of the open connections;</li>
 * <li>{@code vertx.http.<side>.bytes.read} and {@code vertx.http.<side>.bytes.written}: counters of
 * the bytes exchanged on those connections.</li>
 * </ul>
 */
public class VertxMetricsFactoryImpl implements VertxMetricsFactory {

    private static final String PREFIX = "vertx.http.";

    private final MeterRegistry meterRegistry;

    /**
     * Creates a factory recording in the given registry.
     *
     * @param meterRegistry the registry the meters are registered in
     */
    public VertxMetricsFactoryImpl(final MeterRegistry meterRegistry) {
        this.meterRegistry = requireNonNull(meterRegistry);
    }

    @Override
    public VertxMetrics metrics(final VertxOptions options) {
        final Side server = new Side("server");
        final Side client = new Side("client");
        return new VertxMetrics() {
            @Override
            public boolean isMetricsEnabled() {
                return true;
            }

            @Override
            public HttpServerMetrics<?, ?, ?> createHttpServerMetrics(final HttpServerOptions options,
                                                                      final SocketAddress localAddress) {
                return server.serverMetrics();
            }

            @Override
            public HttpClientMetrics<?, ?, ?, ?> createHttpClientMetrics(final HttpClientOptions options) {
                return client.clientMetrics();
            }
        };
    }

    /** The meters of one side (server or client) and the Vert.x metrics SPI feeding them. */
    private final class Side {
        private final String side;
        private final String prefix;
        private final AtomicLong activeRequests = new AtomicLong();
        private final AtomicLong activeConnections = new AtomicLong();
        private final Counter bytesRead;
        private final Counter bytesWritten;

        Side(final String side) {
            this.side = side;
            this.prefix = PREFIX + side;
            Gauge.builder(prefix + ".active.requests", activeRequests, AtomicLong::doubleValue)
                 .description("HTTP " + side + " requests in progress")
                 .register(meterRegistry);
            Gauge.builder(prefix + ".active.connections", activeConnections, AtomicLong::doubleValue)
                 .description("Open HTTP " + side + " connections")
                 .register(meterRegistry);
            bytesRead = Counter.builder(prefix + ".bytes.read")
                               .description("Bytes read by the HTTP " + side)
                               .register(meterRegistry);
            bytesWritten = Counter.builder(prefix + ".bytes.written")
                                  .description("Bytes written by the HTTP " + side)
                                  .register(meterRegistry);
        }

        Exchange begin(final String method) {
            activeRequests.incrementAndGet();
            return new Exchange(method, meterRegistry.config().clock().monotonicTime());
        }

        void end(final Exchange exchange, final String code) {
            // A reset may follow the end of the response (or come twice): the exchange counts once
            if (exchange == null || exchange.ended) {
                return;
            }
            exchange.ended = true;
            activeRequests.decrementAndGet();
            Timer.builder(prefix + ".requests")
                 .description("HTTP " + side + " request/response exchanges")
                 .tags(Tags.of("method", exchange.method, "code", code))
                 .register(meterRegistry)
                 .record(meterRegistry.config().clock().monotonicTime() - exchange.start, TimeUnit.NANOSECONDS);
        }

        HttpServerMetrics<Exchange, Void, Void> serverMetrics() {
            return new HttpServerMetrics<>() {
                @Override
                public Exchange requestBegin(final Void socketMetric, final HttpRequest request) {
                    return begin(request.method().name());
                }

                @Override
                public void requestReset(final Exchange exchange) {
                    end(exchange, "reset");
                }

                @Override
                public void responseEnd(final Exchange exchange, final HttpResponse response,
                                        final long bytesWritten) {
                    end(exchange, String.valueOf(response.statusCode()));
                }

                @Override
                public Void connected(final SocketAddress remoteAddress, final String remoteName) {
                    activeConnections.incrementAndGet();
                    return null;
                }

                @Override
                public void disconnected(final Void socketMetric, final SocketAddress remoteAddress) {
                    activeConnections.decrementAndGet();
                }

                @Override
                public void bytesRead(final Void socketMetric, final SocketAddress remoteAddress,
                                      final long numberOfBytes) {
                    bytesRead.increment(numberOfBytes);
                }

                @Override
                public void bytesWritten(final Void socketMetric, final SocketAddress remoteAddress,
                                         final long numberOfBytes) {
                    bytesWritten.increment(numberOfBytes);
                }
            };
        }

        HttpClientMetrics<Exchange, Void, Void, Void> clientMetrics() {
            final ClientMetrics<Exchange, Void, HttpRequest, HttpResponse> endpointMetrics = new ClientMetrics<>() {
                @Override
                public Exchange requestBegin(final String uri, final HttpRequest request) {
                    return begin(request.method().name());
                }

                @Override
                public void responseBegin(final Exchange exchange, final HttpResponse response) {
                    exchange.status = response.statusCode();
                }

                @Override
                public void requestReset(final Exchange exchange) {
                    end(exchange, "reset");
                }

                @Override
                public void responseEnd(final Exchange exchange, final long bytesRead) {
                    end(exchange, String.valueOf(exchange.status));
                }
            };
            return new HttpClientMetrics<>() {
                @Override
                public ClientMetrics<Exchange, Void, HttpRequest, HttpResponse> createEndpointMetrics(
                        final SocketAddress remoteAddress, final int maxPoolSize) {
                    return endpointMetrics;
                }

                @Override
                public Void connected(final SocketAddress remoteAddress, final String remoteName) {
                    activeConnections.incrementAndGet();
                    return null;
                }

                @Override
                public void disconnected(final Void socketMetric, final SocketAddress remoteAddress) {
                    activeConnections.decrementAndGet();
                }

                @Override
                public void bytesRead(final Void socketMetric, final SocketAddress remoteAddress,
                                      final long numberOfBytes) {
                    bytesRead.increment(numberOfBytes);
                }

                @Override
                public void bytesWritten(final Void socketMetric, final SocketAddress remoteAddress,
                                         final long numberOfBytes) {
                    bytesWritten.increment(numberOfBytes);
                }
            };
        }
    }

    /** One request/response exchange in progress. */
    private static final class Exchange {
        private final String method;
        private final long start;
        private volatile int status;
        private volatile boolean ended;

        Exchange(final String method, final long start) {
            this.method = method;
            this.start = start;
        }
    }
}
