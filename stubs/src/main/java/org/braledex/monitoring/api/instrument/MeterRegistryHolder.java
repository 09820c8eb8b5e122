// Stand-in for the outside monitoring library: a registry handing every call on to another one.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.List;
import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.config.MeterFilter;

/**
 * A {@link MeterRegistry} that holds another registry and hands every call on to it.
 */
public class MeterRegistryHolder implements MeterRegistry {

    private final MeterRegistry registry;

    /**
     * Creates a holder of a registry.
     *
     * @param registry the registry held
     */
    public MeterRegistryHolder(final MeterRegistry registry) {
        this.registry = requireNonNull(registry);
    }

    @Override
    public Config config() {
        return registry.config();
    }

    @Override
    public List<Meter> getMeters() {
        return registry.getMeters();
    }

    @Override
    public void deregisterMatching(final MeterFilter filter) {
        registry.deregisterMatching(filter);
    }

    @Override
    public Counter counter(final Meter.Id id) {
        return registry.counter(id);
    }

    @Override
    public <T> Gauge gauge(final Meter.Id id, final T obj, final ToDoubleFunction<T> valueFunction) {
        return registry.gauge(id, obj, valueFunction);
    }

    @Override
    public Timer timer(final Meter.Id id, final double... percentiles) {
        return registry.timer(id, percentiles);
    }

    @Override
    public DistributionSummary summary(final Meter.Id id) {
        return registry.summary(id);
    }
}
