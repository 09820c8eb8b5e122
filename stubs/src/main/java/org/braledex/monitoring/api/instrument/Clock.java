// Stand-in for the outside monitoring library: the clock meters read time from.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

/**
 * The time source of a {@link MeterRegistry}.
 */
public interface Clock {

    /**
     * Returns the wall time.
     *
     * @return milliseconds since the epoch
     */
    long wallTime();

    /**
     * Returns a monotonic time, only meaningful as a difference of two readings.
     *
     * @return nanoseconds from an arbitrary origin
     */
    long monotonicTime();

    /**
     * Returns a clock reading the wall time from the given clock and the monotonic time from
     * {@link System#nanoTime()}.
     *
     * @param clock the wall clock
     * @return the clock
     */
    static Clock newClock(final java.time.Clock clock) {
        requireNonNull(clock);
        return new Clock() {
            @Override
            public long wallTime() {
                return clock.millis();
            }

            @Override
            public long monotonicTime() {
                return System.nanoTime();
            }
        };
    }
}
