// Stand-in for the outside monitoring library: a meter reading a current value.
package org.braledex.monitoring.api.instrument;

import static java.util.Objects.requireNonNull;

import java.util.function.DoubleSupplier;
import java.util.function.ToDoubleFunction;

/**
 * A value read from an object each time the gauge is read.
 */
public interface Gauge extends Meter {

    /**
     * Returns the current value.
     *
     * @return the value
     */
    double value();

    /**
     * Returns a builder of a gauge applying a function to an object.
     *
     * @param name the name
     * @param obj the object read
     * @param valueFunction the function giving the value of the object
     * @param <T> the type of the object
     * @return the builder
     */
    static <T> Builder<T> builder(final String name, final T obj, final ToDoubleFunction<T> valueFunction) {
        return new Builder<>(name, obj, valueFunction);
    }

    /**
     * Returns a builder of a gauge reading a supplier.
     *
     * @param name the name
     * @param supplier the supplier of the value
     * @return the builder
     */
    static Builder<DoubleSupplier> doubleGauge(final String name, final DoubleSupplier supplier) {
        return builder(name, supplier, DoubleSupplier::getAsDouble);
    }

    /**
     * Builds and registers a {@link Gauge}.
     *
     * @param <T> the type of the object read
     */
    final class Builder<T> extends MeterBuilder<Builder<T>> {

        private final T obj;
        private final ToDoubleFunction<T> valueFunction;

        private Builder(final String name, final T obj, final ToDoubleFunction<T> valueFunction) {
            super(name);
            this.obj = requireNonNull(obj);
            this.valueFunction = requireNonNull(valueFunction);
        }

        /**
         * Registers the gauge, or returns the one registered with the same name and tags.
         *
         * @param registry the registry
         * @return the gauge
         */
        public Gauge register(final MeterRegistry registry) {
            return registry.gauge(id(Type.GAUGE), obj, valueFunction);
        }
    }
}
