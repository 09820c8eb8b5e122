package org.braledex.openig.monitoring;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.monitoring.Util.toHierarchicalName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;

/**
 * Holds several gauges each dimensionalized by a set of {@link Tag}s.
 */
public class Gauges<T> {

    private final String name;
    private final String description;
    private final Supplier<T> meteredObjectSupplier;
    private final ToDoubleFunction<T> doubleGetter;
    private final MeterRegistry registry;

    /**
     * Keyed by the registered gauge's id. The first state object stored for an id is kept for the
     * life of this instance.
     */
    private final Map<Meter.Id, T> gaugeMap = new ConcurrentHashMap<>();

    /**
     * Builds an instance of {@link Gauges} with the specified name, description, function and registry.
     *
     * @param name
     *         the name of the gauges
     * @param description
     *         the OpenMetrics description of the gauges
     * @param meteredObjectSupplier
     *         the {@link Supplier} of the state object on which the associated value will be extracted
     * @param doubleGetter
     *         the {@link ToDoubleFunction} applied to the state object to extract the value of this gauge
     * @param registry
     *         the {@link MeterRegistry} in which to register the gauges
     */
    public Gauges(String name,
                  String description,
                  Supplier<T> meteredObjectSupplier,
                  ToDoubleFunction<T> doubleGetter,
                  MeterRegistry registry) {
        this.name = requireNonNull(name);
        this.description = requireNonNull(description);
        this.meteredObjectSupplier = requireNonNull(meteredObjectSupplier);
        this.doubleGetter = requireNonNull(doubleGetter);
        this.registry = requireNonNull(registry);
    }

    /**
     * Returns the state object of an existing gauge if there's one, else registers a gauge and returns its state
     * object.
     *
     * @param tags
     *         the tags of the gauge
     * @return the T instance
     */
    public synchronized T get(final Tags tags) {
        // A fresh state object is supplied on every call, even when a gauge for these tags already
        // exists. The method lock keeps supply, register and store together as one step per call.
        final T meteredObject = meteredObjectSupplier.get();
        final Gauge gauge = Gauge.builder(name, meteredObject, doubleGetter)
                                 .description(description)
                                 .tags(requireNonNull(tags))
                                 .hierarchicalName(toHierarchicalName(name, tags))
                                 .register(registry);
        // When an entry already exists for this id, its stored object is returned and the one
        // supplied on this call is dropped.
        return gaugeMap.computeIfAbsent(gauge.getId(), v -> meteredObject);
    }
}
