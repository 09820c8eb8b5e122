// Stand-in for the outside monitoring library: a filter of meter ids.
package org.braledex.monitoring.api.instrument.config;

import static java.util.Objects.requireNonNull;

import java.util.function.Predicate;

import org.braledex.monitoring.api.instrument.Meter;

/**
 * Tells which meters a registry keeps.
 */
@FunctionalInterface
public interface MeterFilter {

    /**
     * Tells whether the meter with this id is kept.
     *
     * @param id the meter id
     * @return {@code true} to keep the meter
     */
    boolean accept(Meter.Id id);

    /**
     * Returns a filter denying the meters whose id matches.
     *
     * @param predicate the ids to deny
     * @return the filter
     */
    static MeterFilter deny(final Predicate<Meter.Id> predicate) {
        requireNonNull(predicate);
        return id -> !predicate.test(id);
    }
}
