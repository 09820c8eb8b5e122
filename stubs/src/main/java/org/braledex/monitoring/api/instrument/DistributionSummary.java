// Stand-in for the outside monitoring library: a meter of amounts.
package org.braledex.monitoring.api.instrument;

/**
 * Records amounts: their count, total and maximum.
 */
public interface DistributionSummary extends Meter {

    /**
     * Records an amount.
     *
     * @param amount the amount
     */
    void record(double amount);

    /**
     * Returns the number of amounts recorded.
     *
     * @return the count
     */
    long count();

    /**
     * Returns the sum of the amounts recorded.
     *
     * @return the total
     */
    double totalAmount();

    /**
     * Returns the largest recent amount.
     *
     * @return the maximum
     */
    double max();

    /**
     * Returns a builder of a summary.
     *
     * @param name the name
     * @return the builder
     */
    static Builder builder(final String name) {
        return new Builder(name);
    }

    /** Builds and registers a {@link DistributionSummary}. */
    final class Builder extends MeterBuilder<Builder> {

        private Builder(final String name) {
            super(name);
        }

        /**
         * Registers the summary, or returns the one registered with the same name and tags.
         *
         * @param registry the registry
         * @return the summary
         */
        public DistributionSummary register(final MeterRegistry registry) {
            return registry.summary(id(Type.DISTRIBUTION_SUMMARY));
        }
    }
}
