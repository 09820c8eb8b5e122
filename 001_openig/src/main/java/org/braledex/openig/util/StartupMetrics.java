package org.braledex.openig.util;

import com.google.common.base.Stopwatch;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.monitoring.api.instrument.config.MeterFilter;
import org.braledex.openig.monitoring.Util;

/**
 * Observability helper class to measure start up timers. Wrap around the {@link MeterRegistry} and allows to create
 * child timer meters in an hierarchical way in order to isolate subsystem initialization in the startup time. The
 * object holds the current state of the measurement (time is relative to {@link #starting()} and {@link #started()}
 * calls. The lifecycle of the object is therefore :
 * <pre>{@code
 *                                                             StartupMetric
 *                      +---------------+
 *                      |               |
 *                      |  +------------v---------+
 *                      |  |      starting()      |
 *                      |  +------------+---------+
 *     startupMetricsBootstrap()         |
 *              +                        |
 * +------------+------------+   +-------+--------+
 * |       instance uninit    |   | instance inited|
 * |          stopwatch       |   |    stopwatch   |
 * |            stopped       |   |    running     |
 * |                          |   |                |
 * +------------+------------++   +------+---------+
 *              |                        |
 *              |  +---------------+     |
 *               -->   started()   <------+
 *                  +----------+----+
 *                             |
 *                             v
 * +---------------------+------------------------+
 * |  instance init                               |
 * |   stopwatch stopped                          |
 * |                                              |
 * |                                              |
 * +----------------------------------------------+
 * }</pre>
 * The {@link MeterRegistry} is filled with timers that are initialized only when {@link #started()} is called. The
 * intermediate state of the StartupMetrics is represented by an "uninitialized" timer, an "initialized" timer
 * associated to the created heaplet (so that they can be deregistered).
 */
public final class StartupMetrics {

    /**
     * Every startup timer shares this name. Timers are told apart only by their tags.
     */
    private static final String STARTUP_METRICS_PREFIX = "startup";

    // Tags
    private static final String ID_TAG = "id";
    private static final String KIND_TAG = "kind";
    private static final String PARENT_ID_TAG = "parentId";
    private static final String PARENT_KIND_TAG = "parentKind";
    private static final String LEVEL_TAG = "level";
    private static final String CLASS_TAG = "class";

    private static final String PRODUCT_ID = "ig";
    private static final char ID_SEPARATOR = '.';

    private final MeterRegistry meterRegistry;
    private final String id;
    private final String kind;
    private final Stopwatch stopwatch;
    private final Timer.Builder timerBuilder;
    /**
     * Stays null until started() records a measurement. deregister() relies on this.
     */
    private Timer timer;
    private final int level;

    /**
     * Creates a StartupMetrics object. The object starts a timer helper to measure the initialization duration of the
     * given heaplet (or heap). The timer is "uninitialized" (no measurement, only name and description). For intenal
     * purposes only.
     *
     * @param meterRegistry
     *         The {@link MeterRegistry} onto which to report measurement.
     * @param id
     *         The identifier of the Heaplet/Heap (used for naming the metrics).
     * @param kind
     *         The type of the Heaplet/Heap (used for naming the metrics).
     * @param description
     *         The meaning of the duration (text used to describe the metrics).
     * @param parentTags
     *         Tags of the parent StartupMetrics (handled internally to build the meter id).
     * @param level
     *         The level of the metric in the hierarchy (nth-level child of the top-level metric).
     */
    private StartupMetrics(MeterRegistry meterRegistry, String id, String kind,
                           String description, Tags parentTags, int level) {

        this.meterRegistry = Objects.requireNonNull(meterRegistry);
        this.id = Objects.requireNonNull(id);
        this.kind = Objects.requireNonNull(kind);

        timerBuilder = Timer.builder(STARTUP_METRICS_PREFIX).description(Objects.requireNonNull(description));

        // The parent tags come first, then level, id and kind. For example, a child of the root
        // gets parentId "ig", level "1" and its own dotted id.
        final Tags finalTags = Objects.requireNonNull(parentTags)
                                      .and(LEVEL_TAG, String.valueOf(level), ID_TAG, id, KIND_TAG, kind);

        timerBuilder.tags(finalTags)
                    .hierarchicalName(Util.toHierarchicalName(STARTUP_METRICS_PREFIX, finalTags));

        this.level = level;
        // The stopwatch starts unstarted, so elapsedTime() is zero until starting() is called.
        this.stopwatch = Stopwatch.createUnstarted();
    }

    /**
     * Starts and creates the Startup Metric object that will hold the top level information. The StartupMetric object
     * is only pre-built but not initialized (see {@link Timer}). The filters that may be applied onto the metric
     * registry {@link #meterRegistry} are expected to extract this "template" of the metric in order to define tags,
     * descriptions, etc... This is typically used by an event to capture every information to describe what is going
     * to be timed.
     *
     * @param meterRegistry
     *         The meterRegistry to publish the metrics.
     * @return A StartupMetrics object to measure the duration of the "initialization" of the global IG instance.
     */
    public static StartupMetrics startupMetricsBootstrap(final MeterRegistry meterRegistry) {

        // The root has id and kind "ig", empty parent tags and level 0.
        return new StartupMetrics(
                meterRegistry,
                PRODUCT_ID,
                PRODUCT_ID,
                "Top-level startup metrics",
                Tags.of(
                        PARENT_ID_TAG,
                        "",
                        PARENT_KIND_TAG,
                        ""),
                0);
    }

    /**
     * Allow the creation of a child metrics.
     *
     * @param id
     *         The identifier of the Heaplet/Heap (used for the metric name).
     * @param kind
     *         The type of the Heaplet/Heap (used for the metric name).
     * @param description
     *         The meaning of the duration (text used to describe the metric).
     * @param additionalMetadata
     *         The additional tags to associate to the startup metrics.
     * @return An StartupMetric object used to wrap around a given Heaplet/Heap to measure its init duration.
     */
    public StartupMetrics createChild(String id, String kind, String description, String... additionalMetadata) {
        // Child ids form a dotted path with the level incremented. Root "ig" with child "routes"
        // gives "ig.routes" at level 1, and its child "r1" gives "ig.routes.r1" at level 2.
        return new StartupMetrics(
                meterRegistry,
                this.id + ID_SEPARATOR + Objects.requireNonNull(id),
                kind,
                description,
                Tags.of(PARENT_ID_TAG, this.id, PARENT_KIND_TAG, this.kind)
                    .and(Objects.requireNonNull(additionalMetadata)),
                this.level + 1);
    }

    /**
     * This method should be called just before the "init" loading method is called (to start the stopwatch).
     */
    public void starting() {
        // Guava's Stopwatch throws IllegalStateException if it is already running. Calling
        // starting() twice without started() in between therefore fails.
        stopwatch.start();
    }

    /**
     * This method should be called just after the "init" loading method has been executed (to stop the stopwatch).
     */
    public void started() {
        started(null);
    }

    /**
     * This method should be called just after the "init" loading method has been executed (to stop the stopwatch).
     *
     * @param heapletClass
     *         The class of the Heaplet which timer should be reported on.
     */
    public void started(final Class<?> heapletClass) {
        // If the stopwatch is not running (never started, already stopped, or stopped by
        // deregister()), nothing is registered or recorded. A repeated call is a no-op.
        if (stopwatch.isRunning()) {
            stopwatch.stop();
            // Registration is deferred to this point so the timer can carry the effective heaplet
            // class tag.
            timer = classTag(heapletClass);
            timer.record(stopwatch.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
        }
    }

    /**
     * Gives the duration of the measurement. To be used if the metric is required to be reported somewhere else than
     * in a {@link MeterRegistry}.
     *
     * @return the duration of the timer (or 0 if it hasn't been started at all).
     */
    public Duration elapsedTime() {
        // While the stopwatch is running, this returns the time so far, not a final value.
        return stopwatch.elapsed();
    }

    /**
     * Adds class tag to the current timer id and associates it to the registry. Must be done at the last-moment
     * (with the Heaplet effective class).
     * If the Heaplet class is anonymous, then the timer will reference its first interface instead.
     *
     * @param heapletClass
     *         the class of the Heaplet.
     * @return the registered timer with its class tag added, or without class tag if null is passed.
     */
    private Timer classTag(final Class<?> heapletClass) {

        // With no class, the timer is registered without a class tag.
        if (heapletClass == null) {
            return timerBuilder.register(meterRegistry);
        }

        final String heapletName = heapletClass.getSimpleName();
        // getSimpleName() is empty for anonymous classes, which are handled below.
        if (!heapletName.isEmpty()) {
            return timerBuilder.tags(CLASS_TAG, heapletName).register(meterRegistry);
        }

        // Fallback for anonymous heaplets
        final Class<?>[] interfaces = heapletClass.getInterfaces();
        // The first interface's simple name is used. With no interfaces, the binary name such as
        // "Outer$1" is used.
        return timerBuilder.tags(CLASS_TAG,
                                 interfaces.length > 0 ? interfaces[0].getSimpleName() : heapletClass.getName())
                           .register(meterRegistry);
    }

    /**
     * De-registers the {@link Timer} from the {@link MeterRegistry}. Should always be called whenever the timer used
     * within this metrics is not useful anymore (especially when the heaplet is destroyed).
     */
    public void deregister() {
        // Stopping here means a later started() records nothing and registers no timer.
        if (stopwatch.isRunning()) {
            stopwatch.stop();
        }
        // There is nothing to remove when started() never recorded a measurement.
        if (timer != null) {
            // Only meters whose id equals this timer's id are matched.
            meterRegistry.deregisterMatching(MeterFilter.deny(meterId -> meterId.equals(timer.getId())));
        }
    }
}
