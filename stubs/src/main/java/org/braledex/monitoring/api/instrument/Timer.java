// Stand-in for the outside monitoring library: a meter of durations.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.concurrent.TimeUnit;

/**
 * Records durations: their count, total and maximum, and the percentiles asked for.
 */
public interface Timer extends Meter {

    /**
     * Records a duration.
     *
     * @param amount the duration
     * @param unit the unit of the duration
     */
    void record(long amount, TimeUnit unit);

    /**
     * Returns the number of durations recorded.
     *
     * @return the count
     */
    long count();

    /**
     * Returns the sum of the durations recorded.
     *
     * @param unit the unit of the result
     * @return the total time
     */
    double totalTime(TimeUnit unit);

    /**
     * Returns the largest recent duration.
     *
     * @param unit the unit of the result
     * @return the maximum
     */
    double max(TimeUnit unit);

    /**
     * Returns the percentiles published by this timer (for example 0.5 and 0.99), maybe none.
     *
     * @return the percentiles
     */
    double[] percentiles();

    /**
     * Returns the duration at a percentile of the recent durations.
     *
     * @param percentile the percentile, between 0 and 1
     * @param unit the unit of the result
     * @return the duration
     */
    double percentile(double percentile, TimeUnit unit);

    /**
     * Returns a builder of a timer.
     *
     * @param name the name
     * @return the builder
     */
    static Builder builder(final String name) {
        return new Builder(name);
    }

    /**
     * Starts timing with the registry's clock.
     *
     * @param registry the registry
     * @return the started sample
     */
    static Sample start(final MeterRegistry registry) {
        return new Sample(registry.config().clock());
    }

    /** A duration being timed. */
    final class Sample {

        private final Clock clock;
        private final long start;

        private Sample(final Clock clock) {
            this.clock = clock;
            this.start = clock.monotonicTime();
        }

        /**
         * Records the time since the sample started.
         *
         * @param timer the timer to record in
         * @return the duration in nanoseconds
         */
        public long stop(final Timer timer) {
            final long duration = clock.monotonicTime() - start;
            timer.record(duration, TimeUnit.NANOSECONDS);
            return duration;
        }
    }

    /** Builds and registers a {@link Timer}. */
    final class Builder extends MeterBuilder<Builder> {

        private double[] percentiles = new double[0];

        private Builder(final String name) {
            super(name);
        }

        /**
         * Sets the percentiles to publish.
         *
         * @param percentiles the percentiles, between 0 and 1
         * @return this builder
         */
        public Builder publishPercentiles(final double... percentiles) {
            this.percentiles = requireNonNull(percentiles).clone();
            return this;
        }

        /**
         * Registers the timer, or returns the one registered with the same name and tags.
         *
         * @param registry the registry
         * @return the timer
         */
        public Timer register(final MeterRegistry registry) {
            return registry.timer(id(Type.TIMER), percentiles);
        }
    }
}
