package org.braledex.openig.handler.router;

import static org.braledex.openig.util.JsonValues.expression;
import static org.braledex.openig.util.JsonValues.optionalHeapObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.AsyncSessionManager;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.filter.MetricsFilter;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A route read from a route file: its own heap under the gateway heap, a condition, and a handler measured by a
 * {@link MetricsFilter} (tagged with the route name) and run in the route's sessions, if it has a {@code session}
 * (a session manager, or a session filter).
 * Every top-level attribute other than the route attributes names a decorator applied to the handler.
 */
final class Route {

    private static final Logger logger = LoggerFactory.getLogger(Route.class);

    /** The route attributes; any other top-level attribute is a decoration of the handler. */
    private static final Set<String> ROUTE_ATTRIBUTES = Set.of("auditService", "condition", "globalDecorators",
                                                               "handler", "heap", "name", "properties", "session");

    private final String id;
    private final String name;
    private final HeapImpl heap;
    private final Expression<Boolean> condition;
    private final Handler handler;
    private final RouteMeterRegistry meterRegistry;

    private Route(final String id, final String name, final HeapImpl heap, final Expression<Boolean> condition,
                  final Handler handler, final RouteMeterRegistry meterRegistry) {
        this.id = id;
        this.name = name;
        this.heap = heap;
        this.condition = condition;
        this.handler = handler;
        this.meterRegistry = meterRegistry;
    }

    /**
     * Builds a route and its heap.
     *
     * @param parent the gateway heap
     * @param id the id of the route (its file name without {@code .json})
     * @param file the content of the route file
     * @param registry the shared meter registry
     * @return the route
     * @throws HeapException if the route is invalid or an object of its heap cannot be created
     */
    static Route load(final Heap parent, final String id, final JsonValue file, final MeterRegistry registry)
            throws HeapException {
        final String name = file.get("name").defaultTo(id).asString();
        final HeapImpl heap = new HeapImpl(parent, parent.getName().child(name));
        try {
            final JsonValue config = heap.init(file);
            if (config.isDefined("auditService")) {
                logger.debug("Route '{}': the auditService is not used", name);
            }
            final Expression<Boolean> condition = config.get("condition")
                    .as(expression(Boolean.class, Bindings.bindings().bind(heap.getProperties())));
            final Map<String, JsonValue> decorations = new LinkedHashMap<>();
            for (final String key : config.keys()) {
                if (!ROUTE_ATTRIBUTES.contains(key)) {
                    decorations.put(key, config.get(key));
                }
            }
            Handler routeHandler = heap.resolve(config.get("handler").required(), Handler.class);
            if (!decorations.isEmpty()) {
                routeHandler = (Handler) heap.decorate(heap.getName(), routeHandler, decorations);
            }
            final RouteMeterRegistry meterRegistry = new RouteMeterRegistry(registry, name);
            final List<Filter> filters = new ArrayList<>();
            filters.add(new MetricsFilter(meterRegistry));
            // A session manager, or a filter that runs the requests in sessions (the JWT session heaplet gives one)
            final Object session = config.get("session").as(optionalHeapObject(heap, Object.class));
            if (session instanceof Filter) {
                filters.add((Filter) session);
            } else if (session != null) {
                filters.add(Filters.newAsyncSessionFilter((AsyncSessionManager) session));
            }
            return new Route(id, name, heap, condition, Handlers.chainOf(routeHandler, filters), meterRegistry);
        } catch (HeapException | RuntimeException e) {
            heap.destroy();
            throw e;
        }
    }

    /**
     * Returns the name of the route.
     *
     * @return the name of the route
     */
    String getName() {
        return name;
    }

    /**
     * Tells whether the route handles the request: its condition holds, or it has none.
     *
     * @param context the context of the request
     * @param request the request
     * @return whether the route handles the request
     */
    boolean accepts(final Context context, final Request request) {
        return condition == null || Boolean.TRUE.equals(condition.eval(Bindings.bindings(context, request)));
    }

    /**
     * Handles the request inside a {@link RoutingContext}.
     *
     * @param context the context of the request
     * @param request the request
     * @return the promise of the response
     */
    Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        return handler.handle(new RoutingContext(context, id, name), request);
    }

    /**
     * Removes the meters of the route from the shared registry.
     */
    void deregisterMeters() {
        meterRegistry.deregister();
    }

    /**
     * Destroys the heap of the route.
     */
    void destroy() {
        heap.destroy();
    }
}
