package org.braledex.openig.filter.circuitbreaker;

import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.braledex.util.time.Duration;

/**
 * Circuit Breaker based on the number of failures. Handles concurrent access.
 * <p>
 * Each filtered request outcome is recorded as a failure (runtime exception) or a success into a sliding window
 * of fixed size.
 * <p>
 * When the number of recorded failures is greater than {@code maxFailures}, the circuit transitions into the OPEN
 * state: requests are then delegated to the open handler, which by default returns a runtime exception.
 * <p>
 * Once the open duration has elapsed, the recorded outcomes are reset and the circuit transitions into the CLOSE
 * state: subsequent requests are forwarded to downstream filters or handlers.
 */
public class CircuitBreakerFilter implements Filter {

    /**
     * One shared exception instance; with the default open handler, every request rejected while
     * the circuit is open fails with this same object.
     */
    private static final RuntimeException EXCEPTION =
            new RuntimeException("Circuit-breaker opened to prevent cascading failures on downstream service.");

    /**
     * Starts CLOSE. Only recordError moves it to OPEN, and only the scheduled closeCircuit moves
     * it back to CLOSE.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.CLOSE);

    private final ResultRecorder resultRecorder;
    private final int maxFailures;
    private final ScheduledExecutorService executor;
    private final Duration openDuration;
    private final Handler openHandler;

    /**
     * Build a circuit breaker with the specified parameters.
     *
     * @param maxFailures
     *            the number of failures above which the circuit transitions to open (must be zero or greater)
     * @param openDuration
     *            the duration during which the circuit is kept open, before returning to the close state
     * @param resultRecorder
     *            the means to record the success/failure outcomes and report the number of failures
     * @param openHandler
     *            an optional handler that will invoked when the circuit is open, by default, throws an exception
     * @param executor
     *            the scheduler used to schedule the jobs to close the circuit
     */
    @VisibleForTesting
    CircuitBreakerFilter(int maxFailures,
                         Duration openDuration,
                         ResultRecorder resultRecorder,
                         Handler openHandler,
                         ScheduledExecutorService executor) {
        // maxFailures of zero is allowed: the first failure recorded in the window then opens the
        // circuit, since 1 > 0.
        this.resultRecorder = Objects.requireNonNull(resultRecorder);
        Reject.unless(maxFailures >= 0, "maxFailures should be greater or equal to 0");
        this.maxFailures = maxFailures;
        this.openDuration = Objects.requireNonNull(openDuration);
        // A null open handler falls back to defaultOpenHandler, so openHandler is never null.
        this.openHandler = openHandler == null ? CircuitBreakerFilter::defaultOpenHandler : openHandler;
        this.executor = Objects.requireNonNull(executor);
    }

    /**
     * Ignores its arguments; it has the Handler shape so it can be used as a method reference.
     */
    private static Promise<Response, NeverThrowsException> defaultOpenHandler(Context ctx, Request req) {
        return Promises.newRuntimeExceptionPromise(EXCEPTION);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                          Request request,
                                                          Handler next) {
        // While open, next is never called and nothing is recorded, so the window keeps the
        // outcomes that opened the circuit until the scheduled reset.
        if (state.get() == State.OPEN) {
            return openHandler.handle(context, request);
        }

        // Only runtime exceptions count as failures. Any response, whatever its status, is
        // recorded as a success.
        return next.handle(context, request)
                .thenOnResult(response -> resultRecorder.recordSuccess())
                .thenOnRuntimeException(re -> recordError());
    }

    private void recordError() {
        int fails = resultRecorder.recordFailure();
        // compareAndExchange returns the value it found, so only the one thread that flips CLOSE
        // to OPEN schedules the close job. Further failures while open schedule nothing. For
        // example, with maxFailures 3, the fourth failure in the window opens the circuit.
        if (fails > maxFailures && state.compareAndExchange(State.CLOSE, State.OPEN) == State.CLOSE) {
            // circuit just opened, schedule its closing
            executor.schedule(this::closeCircuit, openDuration.getValue(), openDuration.getUnit());
        }
    }

    /**
     * The window is cleared before the state becomes CLOSE, so requests let through after closing
     * start from an empty window, not from the failures that opened it.
     */
    private void closeCircuit() {
        resultRecorder.reset();
        state.set(State.CLOSE);
    }

    /**
     * Two states only; there is no intermediate trial state between OPEN and CLOSE.
     */
    private enum State {
        OPEN, CLOSE
    }

    /**
     * Creates and initializes a circuit breaker filter in a heap environment.
     */
    @TypeInfo(CircuitBreakerFilterTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        /**
         * Config keys, shared with CircuitBreakerFilterTypeProvider so the declared attributes
         * match what is read here.
         */
        static final String CONFIG_MAX_FAILURES = "maxFailures";
        static final String CONFIG_OPEN_DURATION = "openDuration";
        static final String CONFIG_OPEN_HANDLER = "openHandler";
        static final String CONFIG_EXECUTOR = "executor";

        static final String CONFIG_SLIDING_COUNTER = "slidingCounter";
        static final String CONFIG_SLIDING_COUNTER_SIZE = "size";

        @Override
        public Object create() throws HeapException {
            return newInstance(config, heap);
        }

        /**
         * Instantiate a circuit breaker filter with the given config and heap.
         *
         * @param config
         *            the circuit breaker config in JSON form
         * @param heap
         *            the heap to resolve bean references
         * @return the configured circuit breaker
         * @throws HeapException
         *             if heap resolution or config reading fails
         */
        public static CircuitBreakerFilter newInstance(JsonValue config, Heap heap) throws HeapException {
            // Required, and evaluated against the heap properties before conversion to an integer.
            int maxFailures = config.get(CONFIG_MAX_FAILURES)
                                    .as(JsonValues.evaluated(heap.getProperties()))
                                    .required()
                                    .asInteger();
            // Checked here as well as in the constructor, so the error points at the offending
            // config key.
            if (maxFailures < 0) {
                throw new JsonValueException(config.get(CONFIG_MAX_FAILURES), "must be greater or equal to 0");
            }
            Duration circuitDuration = config.get(CONFIG_OPEN_DURATION)
                                             .as(JsonValues.evaluated(heap.getProperties()))
                                             .required()
                                             .as(JsonValueFunctions.duration());
            Handler openHandler = config.get(CONFIG_OPEN_HANDLER)
                                        .as(JsonValues.optionalHeapObject(heap, Handler.class));
            // When absent, resolves the heap object named "ScheduledExecutorService".
            ScheduledExecutorService executorService = config.get(CONFIG_EXECUTOR)
                                                             .defaultTo(ScheduledExecutorService.class.getSimpleName())
                                                             .as(JsonValues.requiredHeapObject(heap,
                                                                                    ScheduledExecutorService.class));

            // The slidingCounter object is required, even though only its size is read.
            JsonValue slidingCounter = config.get(CONFIG_SLIDING_COUNTER)
                                             .as(JsonValues.evaluated(heap.getProperties()))
                                             .required();
            int slidingWindowSize = slidingCounter.get(CONFIG_SLIDING_COUNTER_SIZE)
                                                  .required()
                                                  .as(JsonValues.positiveInteger());
            // The window must hold more than maxFailures outcomes, or the failure count could
            // never exceed maxFailures. For example, with size 5 and maxFailures 5, at most 5
            // failures fit, 5 > 5 is false, and the circuit would never open.
            if (slidingWindowSize <= maxFailures) {
                throw new JsonValueException(slidingCounter.get(CONFIG_SLIDING_COUNTER_SIZE),
                                             "must be greater than 'maxFailures'.");
            }
            return new CircuitBreakerFilter(maxFailures,
                                            circuitDuration,
                                            new SlidingCounterResultRecorder(slidingWindowSize),
                                            openHandler,
                                            executorService);
        }
    }
}
