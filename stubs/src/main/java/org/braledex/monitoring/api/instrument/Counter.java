// Stand-in for the outside monitoring library: a meter that only counts up.
package org.braledex.monitoring.api.instrument;

/**
 * A cumulative count.
 */
public interface Counter extends Meter {

    /**
     * Adds to the count.
     *
     * @param amount the amount to add
     */
    void increment(double amount);

    /**
     * Adds one to the count.
     */
    default void increment() {
        increment(1);
    }

    /**
     * Returns the count.
     *
     * @return the count
     */
    double count();

    /**
     * Returns a builder of a counter.
     *
     * @param name the name
     * @return the builder
     */
    static Builder builder(final String name) {
        return new Builder(name);
    }

    /** Builds and registers a {@link Counter}. */
    final class Builder extends MeterBuilder<Builder> {

        private Builder(final String name) {
            super(name);
        }

        /**
         * Registers the counter, or returns the one registered with the same name and tags.
         *
         * @param registry the registry
         * @return the counter
         */
        public Counter register(final MeterRegistry registry) {
            return registry.counter(id(Type.COUNTER));
        }
    }
}
