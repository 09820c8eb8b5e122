package org.braledex.openig.decoration.timer;

import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.openig.decoration.AbstractHandlerAndFilterDecorator;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.Name;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the time spent in a decorated filter or handler, from the call until its response is ready (heap
 * object {@code timer}; decoration value {@code true} or {@code false}). Each time is logged to the logger
 * {@code org.braledex.openig.decoration.timer.<object name>} and recorded in the timer {@code timer.elapsed}
 * tagged with the object name.
 */
public class TimerDecorator extends AbstractHandlerAndFilterDecorator {

    private final MeterRegistry meterRegistry;

    /**
     * Creates a timer decorator.
     *
     * @param meterRegistry the registry of the timers
     */
    public TimerDecorator(final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
    }

    @Override
    protected Filter decorateFilter(final Filter delegate, final JsonValue decoratorConfig, final Heap heap,
                                    final Name name) {
        if (!enabled(decoratorConfig)) {
            return delegate;
        }
        final Timing timing = timing(name);
        return (context, request, next) -> {
            final long start = System.nanoTime();
            return timing.time(delegate.filter(context, request, next), start);
        };
    }

    @Override
    protected Handler decorateHandler(final Handler delegate, final JsonValue decoratorConfig, final Heap heap,
                                      final Name name) {
        if (!enabled(decoratorConfig)) {
            return delegate;
        }
        final Timing timing = timing(name);
        return (context, request) -> {
            final long start = System.nanoTime();
            return timing.time(delegate.handle(context, request), start);
        };
    }

    private static boolean enabled(final JsonValue config) {
        return config.isNotNull() && config.asBoolean();
    }

    private Timing timing(final Name name) {
        return new Timing(LoggerFactory.getLogger(TimerDecorator.class.getPackageName() + "." + name),
                          Timer.builder("timer.elapsed")
                               .description("Time spent in a decorated filter or handler")
                               .tag("name", name.toString())
                               .register(meterRegistry));
    }

    /** Logs and records the times of one decorated object. */
    private record Timing(Logger logger, Timer timer) {

        <V> Promise<V, NeverThrowsException> time(final Promise<V, NeverThrowsException> promise, final long start) {
            return promise.thenAlways(() -> {
                final long elapsed = System.nanoTime() - start;
                timer.record(elapsed, TimeUnit.NANOSECONDS);
                logger.info("Elapsed time: {} ms", TimeUnit.NANOSECONDS.toMillis(elapsed));
            });
        }
    }

    /** Creates the {@link TimerDecorator} over the shared meter registry. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return new TimerDecorator(meterRegistryHolder());
        }
    }
}
