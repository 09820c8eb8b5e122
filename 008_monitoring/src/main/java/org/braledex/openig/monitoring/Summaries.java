package org.braledex.openig.monitoring;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.monitoring.Util.toHierarchicalName;

import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;

/**
 * Holds several summaries each dimensionalized by a set of {@link Tag}s.
 */
public class Summaries {

    private final String name;
    private final String description;
    private final MeterRegistry registry;

    /**
     * Builds an instance of {@link Summaries} with the specified name, description and registry.
     *
     * @param name
     *         the name of the summaries
     * @param description
     *         the OpenMetrics description of the summaries
     * @param registry
     *         the {@link MeterRegistry} in which to register the summaries
     */
    public Summaries(String name, String description, MeterRegistry registry) {
        this.name = requireNonNull(name);
        this.description = requireNonNull(description);
        this.registry = requireNonNull(registry);
    }

    /**
     * Get new {@link DistributionSummary} with supplied tags.
     *
     * @param tags
     *         the tags of the summary
     * @return {@link DistributionSummary}
     */
    public DistributionSummary get(final Tags tags) {
        // Nothing is cached here; every call builds and registers again. The hierarchical name
        // comes from the same name and tags, so "latency" with tag values "a" and "b" gives
        // "latency_a_b".
        return DistributionSummary.builder(name)
                                  .description(description)
                                  .tags(requireNonNull(tags))
                                  .hierarchicalName(toHierarchicalName(name, tags))
                                  .register(registry);
    }
}
