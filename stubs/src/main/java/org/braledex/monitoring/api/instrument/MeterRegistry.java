// Stand-in for the outside monitoring library: the registry that holds the meters.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToDoubleFunction;

import org.braledex.monitoring.api.instrument.config.MeterFilter;

/**
 * Holds meters by their {@link Meter.Id}. Registering a meter whose name and tags are already registered returns the
 * registered meter. The builders ({@link Counter#builder(String)}, ...) call the registering methods.
 */
public interface MeterRegistry {

    /**
     * Returns the configuration of this registry.
     *
     * @return the configuration
     */
    Config config();

    /**
     * Returns the meters registered now.
     *
     * @return a copy of the registered meters
     */
    List<Meter> getMeters();

    /**
     * Removes the meters the filter does not accept.
     *
     * @param filter the filter
     */
    void deregisterMatching(MeterFilter filter);

    /**
     * Registers a counter, or returns the one registered with that id.
     *
     * @param id the id
     * @return the counter
     */
    Counter counter(Meter.Id id);

    /**
     * Registers a gauge, or returns the one registered with that id.
     *
     * @param id the id
     * @param obj the object read
     * @param valueFunction the function giving the value of the object
     * @param <T> the type of the object
     * @return the gauge
     */
    <T> Gauge gauge(Meter.Id id, T obj, ToDoubleFunction<T> valueFunction);

    /**
     * Registers a timer, or returns the one registered with that id.
     *
     * @param id the id
     * @param percentiles the percentiles it publishes
     * @return the timer
     */
    Timer timer(Meter.Id id, double... percentiles);

    /**
     * Registers a summary, or returns the one registered with that id.
     *
     * @param id the id
     * @return the summary
     */
    DistributionSummary summary(Meter.Id id);

    /**
     * The clock of a registry and the filters deciding which meters it keeps (a meter denied at registration still
     * measures, but is not held).
     */
    final class Config {

        private final Clock clock;
        private final List<MeterFilter> filters = new CopyOnWriteArrayList<>();

        /**
         * Creates a configuration.
         *
         * @param clock the clock
         */
        public Config(final Clock clock) {
            this.clock = requireNonNull(clock);
        }

        /**
         * Returns the clock.
         *
         * @return the clock
         */
        public Clock clock() {
            return clock;
        }

        /**
         * Adds a filter.
         *
         * @param filter the filter
         * @return this configuration
         */
        public Config meterFilter(final MeterFilter filter) {
            filters.add(requireNonNull(filter));
            return this;
        }

        /**
         * Tells whether every filter accepts the meter with this id.
         *
         * @param id the id
         * @return {@code true} if the meter is kept
         */
        public boolean accept(final Meter.Id id) {
            return filters.stream().allMatch(filter -> filter.accept(id));
        }
    }
}
