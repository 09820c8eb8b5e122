package org.braledex.openig.filter;

import static java.util.Objects.requireNonNull;
import static org.braledex.util.promise.NeverThrowsException.neverThrownAsync;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a request again, after a delay, when its outcome is a runtime exception (the server could not be reached)
 * or a response for which the condition (evaluated with {@code request}, {@code response} and the contexts) is
 * true; at most the given number of times, after which the last outcome is returned. The retries are counted by
 * the {@code retry_total} counter.
 */
public final class RetryFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(RetryFilter.class);

    private final ScheduledExecutorService executor;
    private final int retries;
    private final Duration delay;
    private final Expression<Boolean> condition;
    private final Counter retryCounter;

    private RetryFilter(final Builder builder) {
        this.executor = builder.executor;
        this.retries = builder.retries;
        this.delay = builder.delay;
        this.condition = builder.condition;
        this.retryCounter = Counter.builder("retry_total")
                                   .hierarchicalName("retry")
                                   .register(builder.meterRegistry);
    }

    /**
     * Returns a builder of retry filters.
     *
     * @param executor the executor running the retries after their delay
     * @param meterRegistry the registry of the retry counter
     * @return a builder of retry filters
     */
    public static Builder builder(final ScheduledExecutorService executor, final MeterRegistry meterRegistry) {
        return new Builder(executor, meterRegistry);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return attempt(context, request, next, 0);
    }

    private Promise<Response, NeverThrowsException> attempt(final Context context, final Request request,
                                                            final Handler next, final int attempt) {
        return next.handle(context, request).thenAsync(
                response -> {
                    if (attempt >= retries || condition == null) {
                        return newResultPromise(response);
                    }
                    return condition.evalAsync(Bindings.bindings(context, request, response))
                                    .thenAsync(retry -> {
                                        if (!Boolean.TRUE.equals(retry)) {
                                            return newResultPromise(response);
                                        }
                                        logger.debug("Retrying {} {}: the condition is true for the response {}",
                                                     request.getMethod(), request.getUri(), response.getStatus());
                                        response.close();
                                        return retryLater(context, request, next, attempt);
                                    });
                },
                neverThrownAsync(),
                e -> {
                    if (attempt >= retries) {
                        return newRuntimeExceptionPromise(e);
                    }
                    logger.debug("Retrying {} {} after a failure", request.getMethod(), request.getUri(), e);
                    return retryLater(context, request, next, attempt);
                });
    }

    private Promise<Response, NeverThrowsException> retryLater(final Context context, final Request request,
                                                               final Handler next, final int attempt) {
        retryCounter.increment();
        final PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();
        executor.schedule(() -> attempt(context, request, next, attempt + 1).thenOnCompletion(promise),
                          delay.to(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS);
        return promise;
    }

    /** Builds a {@link RetryFilter}; by default it retries 5 times after 10 seconds, on runtime exceptions only. */
    public static final class Builder {

        private final ScheduledExecutorService executor;
        private final MeterRegistry meterRegistry;
        private int retries = 5;
        private Duration delay = Duration.duration(10, TimeUnit.SECONDS);
        private Expression<Boolean> condition;

        private Builder(final ScheduledExecutorService executor, final MeterRegistry meterRegistry) {
            this.executor = requireNonNull(executor);
            this.meterRegistry = requireNonNull(meterRegistry);
        }

        /**
         * Sets the most times a request is sent again.
         *
         * @param retries the most times a request is sent again
         * @return this builder
         */
        public Builder retries(final int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * Sets the delay before each retry.
         *
         * @param delay the delay before each retry
         * @return this builder
         */
        public Builder delay(final Duration delay) {
            this.delay = requireNonNull(delay);
            return this;
        }

        /**
         * Sets the condition on the response for which the request is sent again.
         *
         * @param condition the condition on the response, or {@code null} to retry on runtime exceptions only
         * @return this builder
         */
        public Builder condition(final Expression<Boolean> condition) {
            this.condition = condition;
            return this;
        }

        /**
         * Builds the filter.
         *
         * @return the filter
         */
        public RetryFilter build() {
            return new RetryFilter(this);
        }
    }
}
