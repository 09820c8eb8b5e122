// Stand-in for the outside monitoring library: a named, tagged measurement.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.Objects;

/**
 * A measurement registered in a {@link MeterRegistry}.
 */
public interface Meter {

    /**
     * Returns the identity of this meter.
     *
     * @return the id
     */
    Id getId();

    /** The kinds of meters. */
    enum Type {
        /** A {@link Counter}. */
        COUNTER,
        /** A {@link Gauge}. */
        GAUGE,
        /** A {@link Timer}. */
        TIMER,
        /** A {@link DistributionSummary}. */
        DISTRIBUTION_SUMMARY
    }

    /**
     * The identity of a meter: its name and tags (which alone decide equality), with its description, hierarchical
     * name and kind.
     */
    final class Id {

        private final String name;
        private final Tags tags;
        private final String description;
        private final String hierarchicalName;
        private final Type type;

        Id(final String name, final Tags tags, final String description, final String hierarchicalName,
           final Type type) {
            this.name = requireNonNull(name);
            this.tags = requireNonNull(tags);
            this.description = requireNonNull(description);
            this.hierarchicalName = requireNonNull(hierarchicalName);
            this.type = requireNonNull(type);
        }

        /**
         * Returns the name.
         *
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the tags.
         *
         * @return the tags
         */
        public Tags getTags() {
            return tags;
        }

        /**
         * Returns the description, empty if none was given.
         *
         * @return the description
         */
        public String getDescription() {
            return description;
        }

        /**
         * Returns the hierarchical name, the name if none was given.
         *
         * @return the hierarchical name
         */
        public String getHierarchicalName() {
            return hierarchicalName;
        }

        /**
         * Returns the kind of meter.
         *
         * @return the kind
         */
        public Type getType() {
            return type;
        }

        @Override
        public boolean equals(final Object o) {
            return o instanceof Id && name.equals(((Id) o).name) && tags.equals(((Id) o).tags);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, tags);
        }

        @Override
        public String toString() {
            return name + tags;
        }
    }
}
