package org.braledex.openig.handler;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Clock;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.vertx.rxjava3.core.Vertx;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.vertx.client.VertxHttpClientProvider;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.RetryFilter;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.openig.websocket.WebSocketProxyFilterProviderImpl;
import org.braledex.services.context.RootContext;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** What a client's failures become: retries, then a runtime exception, which the reverse proxy turns into a 502. */
class ClientFailureTest {

    private final AtomicInteger attempts = new AtomicInteger();
    private DropwizardMeterRegistry registry;
    private ScheduledExecutorService executor;

    @BeforeEach
    void setUp() {
        registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    @AfterEach
    void tearDown() {
        executor.shutdownNow();
    }

    @Test
    void retriesFailuresAndResponsesMeetingTheConditionThenSucceeds() throws Exception {
        // A failure, then a 503 (retried by the condition), then a 200
        final Handler client = (context, request) -> switch (attempts.incrementAndGet()) {
            case 1 -> newRuntimeExceptionPromise(new IllegalStateException("Connection refused"));
            case 2 -> newResultPromise(new Response(Status.SERVICE_UNAVAILABLE));
            default -> newResultPromise(new Response(Status.OK));
        };

        final Response response = send(retryFilter(3), client);

        assertEquals(200, response.getStatus().getCode());
        assertEquals(3, attempts.get());
        assertEquals(2, Counter.builder("retry_total").register(registry).count());
    }

    @Test
    void givesUpAfterTheRetryCount() {
        final Handler client = (context, request) -> {
            attempts.incrementAndGet();
            return newRuntimeExceptionPromise(new IllegalStateException("Connection refused"));
        };

        assertThrows(IllegalStateException.class, () -> send(retryFilter(2), client));
        assertEquals(3, attempts.get());
    }

    @Test
    void reverseProxyGivesBadGatewayForAnUnreachableServer() throws Exception {
        final Vertx vertx = Vertx.vertx();
        final HeapImpl heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(registry));
        try {
            heap.put("MeterRegistry", registry);
            heap.put("ClientHandlerProvider", new VertxHttpClientProvider(vertx, false));
            heap.put("WebSocketProxyFilterProvider", new WebSocketProxyFilterProviderImpl(vertx.getDelegate()));
            heap.init(json(object()));

            final Handler proxy = heap.get("ReverseProxyHandler", Handler.class);
            final Response response = proxy.handle(new RootContext(), request()).getOrThrow();

            assertEquals(502, response.getStatus().getCode());
            assertNotNull(response.getCause());
        } finally {
            heap.destroy();
            vertx.close().blockingAwait(10, TimeUnit.SECONDS);
        }
    }

    private RetryFilter retryFilter(final int retries) throws Exception {
        return RetryFilter.builder(executor, registry)
                          .retries(retries)
                          .delay(Duration.duration(10, TimeUnit.MILLISECONDS))
                          .condition(Expression.valueOf("${response.status.code == 503}", Boolean.class))
                          .build();
    }

    private static Response send(final Filter filter, final Handler next) throws Exception {
        return filter.filter(new RootContext(), request(), next).getOrThrow();
    }

    /** A request to a port nothing listens on. */
    private static Request request() throws Exception {
        return new Request().setMethod("GET").setUri("http://127.0.0.1:1/");
    }
}
