/*
 * Implements Caffeine's StatsCounter by forwarding every cache event to meters registered in a
 * MeterRegistry, then reading those meters back when a CacheStats snapshot is requested. The
 * constructor registers a hit counter, a miss counter, a success load timer, a failure load timer
 * and one distribution summary per RemovalCause, all tagged with the cache content type. The
 * record methods only feed those meters, so the meters hold all the state. Snapshot derives every
 * figure from them and clamps negative results to Long.MAX_VALUE.
 */
package org.braledex.openig.tools;

import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.stats.CacheStats;
import com.github.benmanes.caffeine.cache.stats.StatsCounter;

import java.util.EnumMap;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.index.qual.NonNegative;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.openig.monitoring.Util;
import org.braledex.util.Reject;

/**
 * This StatsCounter writes statistics in the monitoring facilities.
 */
public class CommonsMonitoringStatsCounter implements StatsCounter {

    /**
     * Hits and misses share this meter name and differ only by their result tag; loads and
     * evictions below follow the same pattern.
     */
    private static final String CACHE_GETS_NAME = "cache.gets.total";

    private static final String CACHE_LOADS_NAME = "cache.loads";

    private static final String CACHE_EVICTIONS_NAME = "cache.evictions";

    private final Counter hits;

    private final Counter miss;

    private final Timer loadSuccesses;

    private final Timer loadFailures;

    /**
     * Holds a summary for every RemovalCause once the constructor loop has run, so a lookup by any
     * non-null cause finds an entry.
     */
    private final EnumMap<RemovalCause, DistributionSummary> evictionMetrics;

    /**
     * Build the StatsCounter given the MeterRegistry and the cache content type
     * @param registry the Monitoring facilities based MeterRegistry
     * @param type the content type associated with this cache
     */
    public CommonsMonitoringStatsCounter(final MeterRegistry registry, final String type) {
        Reject.ifNull(registry,  "MeterRegistry is required");
        Reject.ifNull(type,  "Content type is required");

        // Every meter carries this content tag, which separates the meters of caches built with
        // different types under the same names.
        Tags tags = Tags.of("content", type);

        // Hits and Miss
        Tags hitTags = Tags.concat(tags, "result", "hit");
        hits = Counter.builder(CACHE_GETS_NAME)
                          .description("Number of times the cache has been asked for a value and a value was found")
                          .tags(hitTags)
                          .hierarchicalName(Util.toHierarchicalName(CACHE_GETS_NAME, hitTags))
                          .register(registry);

        Tags missTags = Tags.concat(tags, "result", "miss");
        miss = Counter.builder(CACHE_GETS_NAME)
                            .description("Number of times the cache has been asked for a value and a"
                                    + " value was not found")
                            .tags(missTags)
                            .hierarchicalName(Util.toHierarchicalName(CACHE_GETS_NAME, missTags))
                            .register(registry);

        //Loads
        Tags loadSuccessTags = Tags.concat(tags, "result", "success");
        loadSuccesses = Timer.builder(CACHE_LOADS_NAME)
                                 .description("Track time spent loading entries successfully")
                                 .tags(loadSuccessTags)
                                 .hierarchicalName(Util.toHierarchicalName(CACHE_LOADS_NAME, loadSuccessTags))
                                 .register(registry);

        Tags loadFailuresTags = Tags.concat(tags, "result", "failure");
        loadFailures = Timer.builder(CACHE_LOADS_NAME)
                               .description("Track time spent loading entries unsuccessfully")
                               .tags(loadFailuresTags)
                               .hierarchicalName(Util.toHierarchicalName(CACHE_LOADS_NAME, loadFailuresTags))
                               .register(registry);

        // Evictions
        evictionMetrics = new EnumMap<>(RemovalCause.class);
        // Registers one summary per enum constant, tagged with the cause name; for example EXPIRED
        // gives cause=EXPIRED on cache.evictions.
        for (RemovalCause cause : RemovalCause.values()) {
            Tags evictionTags = Tags.concat(tags, "cause", cause.name());
            String description = "Distribution of '" + cause.name() + "' eviction events";
            DistributionSummary summary = DistributionSummary.builder(CACHE_EVICTIONS_NAME)
                                                             .description(description)
                                                             .tags(evictionTags)
                                                             .hierarchicalName(
                                               Util.toHierarchicalName(CACHE_EVICTIONS_NAME, evictionTags))
                                                             .register(registry);
            evictionMetrics.put(cause, summary);
        }
    }

    @Override
    public void recordHits(@NonNegative final int count) {
        hits.increment(count);
    }

    @Override
    public void recordMisses(@NonNegative final int count) {
        miss.increment(count);
    }

    /**
     * Caffeine reports load times in nanoseconds, hence the unit passed to the timer.
     */
    @Override
    public void recordLoadSuccess(@NonNegative final long loadTime) {
        loadSuccesses.record(loadTime, TimeUnit.NANOSECONDS);
    }

    @Override
    public void recordLoadFailure(@NonNegative final long loadTime) {
        loadFailures.record(loadTime, TimeUnit.NANOSECONDS);
    }

    /**
     * Records the entry weight rather than just an event, so the summary count gives the number of
     * evictions and its total gives the evicted weight.
     */
    @Override
    public void recordEviction(@NonNegative final int weight, final RemovalCause cause) {
        evictionMetrics.get(cause).record(weight);
    }

    /**
     * Rebuilds the statistics from the meters. The load total adds failure and success times in
     * nanoseconds. The eviction count sums the counts of all cause summaries, and the eviction
     * weight sums their totals. For example, two SIZE evictions of weight 3 and one EXPIRED
     * eviction of weight 1 give an eviction count of 3 and a weight of 7.
     */
    @Override
    public CacheStats snapshot() {
        return CacheStats.of(manageOverflow((long) hits.count()),
                             manageOverflow((long) miss.count()),
                             manageOverflow(loadSuccesses.count()),
                             manageOverflow(loadFailures.count()),
                             manageOverflow((long) (loadFailures.totalTime(TimeUnit.NANOSECONDS)
                                     + loadSuccesses.totalTime(TimeUnit.NANOSECONDS))),
                             manageOverflow(evictionMetrics.values().stream()
                                                                    .mapToLong(DistributionSummary::count)
                                                                    .sum()),
                             manageOverflow((long) evictionMetrics.values().stream()
                                                                           .mapToDouble(DistributionSummary::totalAmount)
                                                                           .sum()));
    }

    /**
     * A long sum that overflows wraps to a negative value, for example Long.MAX_VALUE + 1 becomes
     * Long.MIN_VALUE. Reporting Long.MAX_VALUE instead keeps the figure non-negative, which
     * CacheStats.of requires.
     */
    private static long manageOverflow(final long value) {
        return value >= 0 ? value : Long.MAX_VALUE;
    }
}
