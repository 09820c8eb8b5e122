package org.braledex.openig.handler.router;

import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.MeterRegistryHolder;
import org.braledex.monitoring.api.instrument.Tag;
import org.braledex.monitoring.api.instrument.Timer;

/**
 * Registers the meters of a route in the shared registry: their names get the prefix {@code route.}, their
 * hierarchical names the prefix {@code route.<name>.}, and they are tagged {@code route=<name>}.
 */
final class RouteMeterRegistry extends MeterRegistryHolder {

    /** The tag naming the route of a meter. */
    static final String ROUTE_TAG = "route";

    private static final String PREFIX = "route.";

    private final MeterRegistry registry;
    private final String route;

    RouteMeterRegistry(final MeterRegistry registry, final String route) {
        super(registry);
        this.registry = registry;
        this.route = route;
    }

    @Override
    public Counter counter(final Meter.Id id) {
        return Counter.builder(PREFIX + id.getName())
                      .description(id.getDescription())
                      .tags(id.getTags())
                      .tag(ROUTE_TAG, route)
                      .hierarchicalName(hierarchicalName(id))
                      .register(registry);
    }

    @Override
    public <T> Gauge gauge(final Meter.Id id, final T obj, final ToDoubleFunction<T> valueFunction) {
        return Gauge.builder(PREFIX + id.getName(), obj, valueFunction)
                    .description(id.getDescription())
                    .tags(id.getTags())
                    .tag(ROUTE_TAG, route)
                    .hierarchicalName(hierarchicalName(id))
                    .register(registry);
    }

    @Override
    public Timer timer(final Meter.Id id, final double... percentiles) {
        return Timer.builder(PREFIX + id.getName())
                    .description(id.getDescription())
                    .tags(id.getTags())
                    .tag(ROUTE_TAG, route)
                    .hierarchicalName(hierarchicalName(id))
                    .publishPercentiles(percentiles)
                    .register(registry);
    }

    @Override
    public DistributionSummary summary(final Meter.Id id) {
        return DistributionSummary.builder(PREFIX + id.getName())
                                  .description(id.getDescription())
                                  .tags(id.getTags())
                                  .tag(ROUTE_TAG, route)
                                  .hierarchicalName(hierarchicalName(id))
                                  .register(registry);
    }

    /** Removes the meters of the route from the shared registry. */
    void deregister() {
        registry.deregisterMatching(id -> !isOfRoute(id));
    }

    private boolean isOfRoute(final Meter.Id id) {
        for (final Tag tag : id.getTags()) {
            if (ROUTE_TAG.equals(tag.getKey()) && route.equals(tag.getValue())) {
                return id.getName().startsWith(PREFIX);
            }
        }
        return false;
    }

    private String hierarchicalName(final Meter.Id id) {
        return PREFIX + route + "." + id.getHierarchicalName();
    }
}
