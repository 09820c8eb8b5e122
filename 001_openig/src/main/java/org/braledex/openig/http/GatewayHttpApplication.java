package org.braledex.openig.http;

import static org.braledex.openig.http.BaseAdminHttpApplication.putCommonObjects;

import java.time.Clock;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.http.Handler;
import org.braledex.http.HttpApplication;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.http.spi.HttpClientProvider;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.providers.WebSocketProxyFilterProvider;
import org.braledex.openig.tools.notifications.ws.WebSocketClientProvider;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.ProductInfo;
import org.braledex.openig.util.StartupMetrics;

/**
 * The gateway application: it builds the gateway heap (the objects the launcher hands it, the default
 * declarations, then the {@code heap} of {@code config.json}) and serves the {@code handler} of
 * {@code config.json} inside the sessions of the session manager of {@code admin.json}.
 */
public class GatewayHttpApplication implements HttpApplication {

    private final HeapImpl heap;
    private final Handler handler;

    /**
     * Creates the gateway application, its heap and its handler.
     *
     * @param environment the environment of the instance
     * @param config the content of {@code config.json}
     * @param endpointRegistry the registry of the admin endpoints, for the gateway components
     * @param mode the run mode
     * @param meterRegistry the meter registry shared by the applications
     * @param startupMetrics the startup metrics
     * @param propertyResolver the root property resolver (the heap resolves its tokens itself)
     * @param httpClientProvider the provider of HTTP clients
     * @param webSocketClientProvider the provider of WebSocket clients
     * @param webSocketProxyFilterProvider the provider of WebSocket proxy filters
     * @param clock the clock
     * @param ticker the ticker
     * @param sessionManager the session manager of {@code admin.json}
     * @param productInfo the product information
     * @throws HeapException if an object of the gateway heap or its handler cannot be created
     */
    public GatewayHttpApplication(final Environment environment,
                                  final JsonValue config,
                                  final EndpointRegistry endpointRegistry,
                                  final RunMode mode,
                                  final MeterRegistry meterRegistry,
                                  final StartupMetrics startupMetrics,
                                  final PropertyResolver propertyResolver,
                                  final HttpClientProvider httpClientProvider,
                                  final WebSocketClientProvider webSocketClientProvider,
                                  final WebSocketProxyFilterProvider webSocketProxyFilterProvider,
                                  final Clock clock,
                                  final IgTicker ticker,
                                  final AsyncSessionManager sessionManager,
                                  final ProductInfo productInfo) throws HeapException {
        final StartupMetrics heapMetrics = startupMetrics.createChild("gateway", "GatewayHttpApplication",
                                                                      "Gateway heap startup");
        heapMetrics.starting();
        heap = new HeapImpl(Name.of("gateway"), heapMetrics);
        putCommonObjects(heap, environment, meterRegistry, httpClientProvider, webSocketClientProvider, clock,
                         ticker, sessionManager, productInfo);
        heap.put("WebSocketProxyFilterProvider", webSocketProxyFilterProvider);
        heap.put("EndpointRegistry", endpointRegistry);
        try {
            heap.init(config);
            handler = Handlers.chainOf(heap.resolve(config.get("handler").required(), Handler.class),
                                       Filters.newAsyncSessionFilter(sessionManager));
        } catch (HeapException | RuntimeException e) {
            heap.destroy();
            throw e;
        }
        heapMetrics.started();
    }

    @Override
    public Handler start() {
        return handler;
    }

    @Override
    public void stop() {
        heap.destroy();
    }
}
