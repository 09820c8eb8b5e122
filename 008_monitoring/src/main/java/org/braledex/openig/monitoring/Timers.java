package org.braledex.openig.monitoring;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.monitoring.Util.toHierarchicalName;

import java.util.concurrent.TimeUnit;

import org.braledex.monitoring.api.instrument.Clock;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Tags;
import org.braledex.monitoring.api.instrument.Timer;

/**
 * Holds several timers each dimensionalized by a set of {@link Tag}s.
 */
public class Timers {

    private final String name;
    private final String description;
    private final MeterRegistry registry;

    /**
     * Builds an instance of {@link Timers} with the specified name, description and registry.
     *
     * @param name
     *         the name of the timers
     * @param description
     *         the OpenMetrics description of the timers
     * @param registry
     *         the {@link MeterRegistry} in which to register the timers
     */
    public Timers(String name, String description, MeterRegistry registry) {
        this.name = requireNonNull(name);
        this.description = requireNonNull(description);
        this.registry = requireNonNull(registry);
    }

    /**
     * Get new {@link Timer} with supplied tags.
     *
     * @param tags
     *         the tags of the timer
     * @return {@link Timer}
     */
    public Timer get(final Tags tags) {
        // Nothing is cached here; each call builds and registers a timer for the given name and
        // tags.
        return Timer.builder(name)
                    .description(description)
                    .tags(requireNonNull(tags))
                    .hierarchicalName(toHierarchicalName(name, tags))
                    .register(registry);
    }

    /**
     * Start a timing object, which will be consumed later by the {@link EventTiming#end(Tags)} method.
     *
     * @return an {@link EventTiming} instance
     */
    public EventTiming start() {
        // Uses the registry's own clock, so durations match the time source of the registry's
        // meters.
        return new EventTiming(this, registry.config().clock());
    }

    /**
     * Objects of this type should be created and end when the event timed, by calling the {@link #end(Tags)} method.
     */
    public static final class EventTiming {
        private final Timers ref;
        /**
         * Monotonic reading, so wall-clock adjustments do not distort the measured duration.
         */
        private final long nanoStart;
        private final Clock clock;

        private EventTiming(Timers ref, Clock clock) {
            this.ref = ref;
            this.clock = clock;
            this.nanoStart = clock.monotonicTime();
        }

        /**
         * Ends the measurement of an event, and correctly dispatches it into the right {@link Timer} object.
         *
         * @param tags
         *         the tags to match the right timer with which to register this event's duration
         */
        public void end(final Tags tags) {
            // The timer is chosen only at end, so tags such as a response code can be picked once
            // the outcome is known. Each call to end records again, measured from the same start.
            final Timer timer = ref.get(tags);
            // Example: a start of 1000 and an end of 251000 record 250000 ns, which is 0.25 ms.
            timer.record(clock.monotonicTime() - nanoStart, TimeUnit.NANOSECONDS);
        }
    }
}
