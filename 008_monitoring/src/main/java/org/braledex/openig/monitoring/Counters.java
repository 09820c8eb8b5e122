package org.braledex.openig.monitoring;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.monitoring.Util.toHierarchicalName;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;

/**
 * Holds several counters each dimensionalized by a set of {@link Tag}s.
 */
public class Counters {

    private static final String TOTAL_COUNTER_SUFFIX = "total";
    private final String name;
    private final String description;
    private final MeterRegistry registry;

    /**
     * Caches one counter per tag set, so every call with equal tags gets the same instance.
     * computeIfAbsent on a ConcurrentHashMap registers at most once per key, even under concurrent
     * calls.
     */
    private final Map<Tags, Counter> tagsMap = new ConcurrentHashMap<>();

    /**
     * Builds an instance of {@link Counters} with the specified name, description and registry.
     *
     * @param name
     *         the name of the counters
     * @param description
     *         the OpenMetrics description of the counters
     * @param registry
     *         the {@link MeterRegistry} in which to register the counters
     */
    public Counters(String name, String description, MeterRegistry registry) {
        this.name = requireNonNull(name);
        this.description = requireNonNull(description);
        this.registry = requireNonNull(registry);
    }

    /*
     * If the name already ends with "total", a single counter is registered.
     *
     * Otherwise two counters are registered: a legacy one using the name as-is, and one using the name with a
     * "-total" suffix. Both are incremented together through OpenMetricsAndLegacyCounter.
     */
    @Deprecated(since = "2023.6")
    public Counter get(Tags tags) {
        requireNonNull(tags);
        return tagsMap.computeIfAbsent(tags, t -> {
            // Matches any name whose last letters are "total", whether or not a dash comes before
            // them. The check uses the raw name, not the hierarchical one.
            if (name.endsWith(TOTAL_COUNTER_SUFFIX)) {
                // the name already carries the suffix, one counter is enough
                return Counter.builder(name)
                              .description(description)
                              .tags(tags)
                              .hierarchicalName(
                                      toHierarchicalName(name,
                                                         tags))
                              .register(registry);
            } else {
                // the legacy metric, without the suffix
                Counter legacyCounter = Counter.builder(name)
                                               .description(description)
                                               .tags(tags)
                                               .hierarchicalName(
                                                       toHierarchicalName(
                                                               name,
                                                               tags))
                                               .register(registry);
                // the metric with the "-total" suffix
                Counter openMetricsCounter = Counter.builder(name + "-" + TOTAL_COUNTER_SUFFIX)
                                                    .description(description)
                                                    .tags(tags)
                                                    .hierarchicalName(
                                                            toHierarchicalName(
                                                                    name + "-" + TOTAL_COUNTER_SUFFIX,
                                                                    tags))
                                                    .register(registry);
                // Callers only ever get the wrapper, so any increment reaches both registered
                // counters.
                return new OpenMetricsAndLegacyCounter(legacyCounter, openMetricsCounter);
            }
        });
    }

    /**
     * Fans each increment out to the legacy and the suffixed counter. Reads come from the suffixed
     * counter only.
     */
    private static class OpenMetricsAndLegacyCounter implements Counter {

        private final Counter legacyCounter;
        private final Counter counter;

        OpenMetricsAndLegacyCounter(Counter legacyCounter, Counter counter) {
            this.legacyCounter = legacyCounter;
            this.counter = counter;
        }

        @Override
        public void increment(double v) {
            // The two increments are separate calls, not one atomic step, so a reader may briefly
            // see the counters differ by the last increment.
            this.legacyCounter.increment(v);
            this.counter.increment(v);
        }

        @Override
        public double count() {
            // Reports the suffixed counter; the legacy counter's value is never read through this
            // wrapper.
            return this.counter.count();
        }

        /**
         * The wrapper is never registered itself, so it has no id of its own. Ids must be taken
         * from the two wrapped counters.
         */
        public Meter.Id getId() {
            throw new UnsupportedOperationException(
                    "This should never be called on a "
                            + this.getClass().getSimpleName()
                            + " object, but rather on its 'counter' and 'legacyCounter' fields"
            );
        }

    }
}
