package org.braledex.openig.http;

import static org.braledex.openig.heap.GenericHeaplet.METER_REGISTRY_HEAP_KEY;

import java.time.Clock;
import java.util.Map;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.http.Handler;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.ProductInfo;
import org.braledex.openig.util.StartupMetrics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The admin application: it builds the admin heap from the {@code heap} of {@code admin.json} (where the
 * {@code ServerTlsOptions} that connectors name are declared) and serves, under the admin prefix, the endpoints of
 * its {@link EndpointRegistry}: {@code prometheus/0.0.4} (the shared meter registry in the Prometheus text format
 * 0.0.4), the deprecated {@code prometheus} while it is enabled, and those the gateway components register.
 */
public class BaseAdminHttpApplication implements AdminHttpApplication {

    private static final Logger logger = LoggerFactory.getLogger(BaseAdminHttpApplication.class);

    private final HeapImpl heap;
    private final EndpointRegistry endpointRegistry = new EndpointRegistry();

    /**
     * Creates the admin application and its heap.
     *
     * @param adminPrefix the path prefix of the admin endpoints, such as {@code /openig}
     * @param adminConfig the content of {@code admin.json}
     * @param environment the environment of the instance
     * @param mode the run mode
     * @param serveDeprecatedPrometheusEndpoint whether the deprecated {@code prometheus} endpoint is served
     * @param propertyResolver the root property resolver (the heap resolves its tokens itself)
     * @param meterRegistry the meter registry shared by the applications
     * @param startupMetrics the startup metrics
     * @param httpClientProvider the provider of HTTP clients
     * @param webSocketClientProvider the provider of WebSocket clients
     * @param clock the clock
     * @param ticker the ticker
     * @param sessionManager the session manager of {@code admin.json}
     * @param productInfo the product information
     * @throws HeapException if an object of the admin heap cannot be created
     */
    public BaseAdminHttpApplication(final String adminPrefix,
                                    final JsonValue adminConfig,
                                    final Environment environment,
                                    final RunMode mode,
                                    final boolean serveDeprecatedPrometheusEndpoint,
                                    final PropertyResolver propertyResolver,
                                    final MeterRegistry meterRegistry,
                                    final StartupMetrics startupMetrics,
                                    final HttpClientProvider httpClientProvider,
                                    final WebSocketClientProvider webSocketClientProvider,
                                    final Clock clock,
                                    final IgTicker ticker,
                                    final AsyncSessionManager sessionManager,
                                    final ProductInfo productInfo) throws HeapException {
        final StartupMetrics heapMetrics = startupMetrics.createChild("admin", "AdminHttpApplication",
                                                                      "Admin heap startup");
        heapMetrics.starting();
        heap = new HeapImpl(Name.of("admin"), heapMetrics);
        putCommonObjects(heap, environment, meterRegistry, httpClientProvider, webSocketClientProvider, clock,
                         ticker, sessionManager, productInfo);
        try {
            heap.init(adminConfig);
        } catch (HeapException | RuntimeException e) {
            heap.destroy();
            throw e;
        }
        heapMetrics.started();

        endpointRegistry.register("prometheus/0.0.4", new PrometheusHandler(meterRegistry, false));
        if (serveDeprecatedPrometheusEndpoint) {
            endpointRegistry.register("prometheus", new PrometheusHandler(meterRegistry, true));
        }
        logger.debug("Admin application started under {} in {} mode", adminPrefix, mode);
    }

    /**
     * Puts in a root heap the objects that the launcher builds, under the names the heap objects look them up by,
     * and binds the {@code ig.instance.dir} and {@code ig.instance.url} properties.
     */
    static void putCommonObjects(final HeapImpl heap,
                                 final Environment environment,
                                 final MeterRegistry meterRegistry,
                                 final HttpClientProvider httpClientProvider,
                                 final WebSocketClientProvider webSocketClientProvider,
                                 final Clock clock,
                                 final IgTicker ticker,
                                 final AsyncSessionManager sessionManager,
                                 final ProductInfo productInfo) {
        heap.put("Environment", environment);
        heap.put(METER_REGISTRY_HEAP_KEY, meterRegistry);
        heap.put("ClientHandlerProvider", httpClientProvider);
        heap.put("WebSocketClientProvider", webSocketClientProvider);
        heap.put("Clock", clock);
        heap.put("Ticker", ticker);
        heap.put("SessionManager", sessionManager);
        heap.put("ProductInfo", productInfo);
        heap.getProperties().bind("ig", Map.of("instance", Map.of(
                "dir", environment.getInstanceDirectory().getAbsolutePath(),
                "url", environment.getInstanceDirectory().getAbsoluteFile().toURI().toString())));
    }

    @Override
    public Handler start() {
        return endpointRegistry;
    }

    @Override
    public void stop() {
        heap.destroy();
    }

    @Override
    public Heap getHeap() {
        return heap;
    }

    @Override
    public EndpointRegistry getEndpointRegistry() {
        return endpointRegistry;
    }
}
