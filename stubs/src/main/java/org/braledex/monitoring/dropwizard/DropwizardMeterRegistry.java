// Stand-in for the outside monitoring library: the meter registry counting with Dropwizard metrics.
package org.braledex.monitoring.dropwizard;

import static java.util.Objects.requireNonNull;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import com.codahale.metrics.ExponentiallyDecayingReservoir;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Reservoir;

import org.braledex.monitoring.api.instrument.Clock;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.DistributionSummary;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.Meter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.monitoring.api.instrument.config.MeterFilter;

/**
 * A {@link MeterRegistry} whose meters count, time and sample with Dropwizard metrics, on the registry's clock.
 * Counters and summaries count whole amounts (Dropwizard counts in longs); timers and summaries take their maximum
 * and percentiles from an exponentially decaying sample of the recent values.
 */
public class DropwizardMeterRegistry implements MeterRegistry {

    private final Map<Meter.Id, Meter> meters = new ConcurrentHashMap<>();
    private final Config config;
    private final com.codahale.metrics.Clock dropwizardClock;

    /**
     * Creates a registry.
     *
     * @param clock the clock of the registry
     */
    public DropwizardMeterRegistry(final Clock clock) {
        this.config = new Config(clock);
        this.dropwizardClock = new com.codahale.metrics.Clock() {
            @Override
            public long getTick() {
                return clock.monotonicTime();
            }

            @Override
            public long getTime() {
                return clock.wallTime();
            }
        };
    }

    @Override
    public Config config() {
        return config;
    }

    @Override
    public List<Meter> getMeters() {
        return List.copyOf(meters.values());
    }

    @Override
    public void deregisterMatching(final MeterFilter filter) {
        meters.keySet().removeIf(id -> !filter.accept(id));
    }

    @Override
    public Counter counter(final Meter.Id id) {
        return register(id, Counter.class, DropwizardCounter::new);
    }

    @Override
    public <T> Gauge gauge(final Meter.Id id, final T obj, final ToDoubleFunction<T> valueFunction) {
        requireNonNull(obj);
        requireNonNull(valueFunction);
        return register(id, Gauge.class,
                        i -> new DropwizardGauge(i, () -> valueFunction.applyAsDouble(obj)));
    }

    @Override
    public Timer timer(final Meter.Id id, final double... percentiles) {
        return register(id, Timer.class, i -> new DropwizardTimer(i, percentiles.clone(), reservoir()));
    }

    @Override
    public DistributionSummary summary(final Meter.Id id) {
        return register(id, DistributionSummary.class, i -> new DropwizardSummary(i, reservoir()));
    }

    private Reservoir reservoir() {
        // Dropwizard's default size and decay, on this registry's clock
        return new ExponentiallyDecayingReservoir(1028, 0.015, dropwizardClock);
    }

    private <M extends Meter> M register(final Meter.Id id, final Class<M> kind,
                                         final Function<Meter.Id, M> factory) {
        if (!config.accept(id)) {
            return factory.apply(id);
        }
        final Meter meter = meters.computeIfAbsent(id, factory);
        if (!kind.isInstance(meter)) {
            throw new IllegalArgumentException(id + " is already registered as a " + meter.getId().getType());
        }
        return kind.cast(meter);
    }

    private static double fromNanos(final double nanos, final TimeUnit unit) {
        return nanos / unit.toNanos(1);
    }

    private static final class DropwizardCounter implements Counter {
        private final Meter.Id id;
        private final com.codahale.metrics.Counter counter = new com.codahale.metrics.Counter();

        DropwizardCounter(final Meter.Id id) {
            this.id = id;
        }

        @Override
        public void increment(final double amount) {
            counter.inc(Math.round(amount));
        }

        @Override
        public double count() {
            return counter.getCount();
        }

        @Override
        public Meter.Id getId() {
            return id;
        }
    }

    private static final class DropwizardGauge implements Gauge {
        private final Meter.Id id;
        private final com.codahale.metrics.Gauge<Double> gauge;

        DropwizardGauge(final Meter.Id id, final com.codahale.metrics.Gauge<Double> gauge) {
            this.id = id;
            this.gauge = gauge;
        }

        @Override
        public double value() {
            return gauge.getValue();
        }

        @Override
        public Meter.Id getId() {
            return id;
        }
    }

    private final class DropwizardTimer implements Timer {
        private final Meter.Id id;
        private final double[] percentiles;
        private final com.codahale.metrics.Timer timer;
        private final LongAdder totalNanos = new LongAdder();

        DropwizardTimer(final Meter.Id id, final double[] percentiles, final Reservoir reservoir) {
            this.id = id;
            this.percentiles = percentiles;
            this.timer = new com.codahale.metrics.Timer(reservoir, dropwizardClock);
        }

        @Override
        public void record(final long amount, final TimeUnit unit) {
            if (amount >= 0) {
                timer.update(amount, unit);
                totalNanos.add(unit.toNanos(amount));
            }
        }

        @Override
        public long count() {
            return timer.getCount();
        }

        @Override
        public double totalTime(final TimeUnit unit) {
            return fromNanos(totalNanos.sum(), unit);
        }

        @Override
        public double max(final TimeUnit unit) {
            return fromNanos(timer.getSnapshot().getMax(), unit);
        }

        @Override
        public double[] percentiles() {
            return percentiles.clone();
        }

        @Override
        public double percentile(final double percentile, final TimeUnit unit) {
            return fromNanos(timer.getSnapshot().getValue(percentile), unit);
        }

        @Override
        public Meter.Id getId() {
            return id;
        }
    }

    private static final class DropwizardSummary implements DistributionSummary {
        private final Meter.Id id;
        private final Histogram histogram;
        private final DoubleAdder total = new DoubleAdder();

        DropwizardSummary(final Meter.Id id, final Reservoir reservoir) {
            this.id = id;
            this.histogram = new Histogram(reservoir);
        }

        @Override
        public void record(final double amount) {
            histogram.update(Math.round(amount));
            total.add(amount);
        }

        @Override
        public long count() {
            return histogram.getCount();
        }

        @Override
        public double totalAmount() {
            return total.sum();
        }

        @Override
        public double max() {
            return histogram.getSnapshot().getMax();
        }

        @Override
        public Meter.Id getId() {
            return id;
        }
    }
}
