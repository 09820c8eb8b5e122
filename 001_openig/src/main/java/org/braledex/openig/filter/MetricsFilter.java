package org.braledex.openig.filter;

import java.util.EnumMap;
import java.util.Locale;
import java.util.concurrent.atomic.LongAdder;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.monitoring.api.instrument.Counter;
import org.braledex.monitoring.api.instrument.Gauge;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Records request and response metrics into a {@link MeterRegistry}.
 *
 * @see Counter
 * @see Gauge
 */
public final class MetricsFilter implements Filter {

    private final MeterRegistry meterRegistry;
    /**
     * LongAdder keeps increments cheap when many requests update the counter at once.
     */
    private final LongAdder totalResponseCount = new LongAdder();
    private final LongAdder activeRequestCount = new LongAdder();
    private final Timer responseTime;
    private final Counter requests;
    private final EnumMap<Status.Family, Counter> responseStatusCounter;
    private final Counter errorsResponseCount;
    private final Counter nullResponseCount;

    /**
     * Create a metrics filter.
     *
     * @param meterRegistry The metrics registry.
     */
    public MetricsFilter(final MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;

        this.requests = Counter.builder(meterName("request_total"))
                               .hierarchicalName(hierarchicalMeterName("request"))
                               .register(meterRegistry);
        // The gauge calls the method at each read, so it always reports the current in-flight
        // count.
        Gauge.doubleGauge(meterName("request.active"),
                          this::getActiveRequestCount)
             .register(meterRegistry);

        // Pre-filled with one counter per family, so the lookup in filter() never returns null.
        this.responseStatusCounter = new EnumMap<>(Status.Family.class);

        for (final Status.Family family : Status.Family.values()) {
            this.responseStatusCounter.put(family, statusFamilyCounter(family).register(meterRegistry));
        }

        this.errorsResponseCount = Counter.builder(meterName("response.error_total"))
                                          .hierarchicalName(hierarchicalMeterName("response.error"))
                                          .register(meterRegistry);
        this.nullResponseCount = Counter.builder(meterName("response.null_total"))
                                        .hierarchicalName(hierarchicalMeterName("response.null"))
                                        .register(meterRegistry);

        // Publishes the 50th, 75th, 99th and 99.9th percentiles.
        this.responseTime = Timer.builder(meterName("response.time"))
                                 .publishPercentiles(0.5, 0.75, 0.99, 0.999)
                                 .register(meterRegistry);
    }

    /**
     * Every family shares the name response.status_total and is told apart by the family tag. For
     * example, a constant X_Y gives the tag "x_y" and the hierarchical name "response.status.x_y".
     * Locale.ROOT keeps the lowercasing the same under any default locale.
     */
    private Counter.Builder statusFamilyCounter(final Status.Family family) {
        final String value = family.name().toLowerCase(Locale.ROOT);
        return Counter.builder(meterName("response.status_total"))
                      .tag("family", value)
                      .hierarchicalName(hierarchicalMeterName("response.status." + value));
    }

    private String meterName(String name) {
        return name;
    }

    private String hierarchicalMeterName(String name) {
        return name;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // Counted before delegating, so the request total includes requests still in flight.
        this.requests.increment();
        // Decremented only in the result callback below. A request whose promise never completes
        // stays counted as active.
        this.activeRequestCount.increment();

        // Started before next.handle, so the measured time covers all downstream handling until
        // the result arrives.
        final Timer.Sample sample = Timer.start(meterRegistry);
        return next.handle(context, request)
                   .thenOnResult(result -> {
                       sample.stop(this.responseTime);
                       totalResponseCount.increment();
                       activeRequestCount.decrement();
                       if (result != null) {
                           // A response that carries a cause is counted as an error and is also
                           // counted in its status family.
                           if (result.getCause() != null) {
                               this.errorsResponseCount.increment();
                           }
                           this.responseStatusCounter.get(result.getStatus().getFamily()).increment();
                       } else {
                           // A null response has no status, so it is counted here instead of in
                           // any family.
                           this.nullResponseCount.increment();
                       }
                   });
    }

    /**
     * Realtime counting of inbound responses handled by the route.
     *
     * @return Counter of handled responses
     */
    public long getTotalResponseCount() {
        // Equals the sum of all status family counts plus the null response count.
        return totalResponseCount.sum();
    }

    /**
     * Realtime counting of inbound responses with an error for the route.
     *
     * @return Counter of error responses
     */
    public long getErrorsResponseCount() {
        // The counter holds a double, and the cast drops any fraction.
        return (long) this.errorsResponseCount.count();
    }

    /**
     * Realtime counting of inbound null responses for the route.
     *
     * @return Counter of null responses
     */
    public long getNullResponseCount() {
        return (long) this.nullResponseCount.count();
    }

    /**
     * Realtime counting of inbound requests for the route.
     *
     * @return Counter of inbound requests
     */
    public long getTotalRequestCount() {
        return (long) this.requests.count();
    }

    /**
     * Realtime counting of responses by status code family.
     *
     * @param family a {@link Status.Family} instance.
     *
     * @return A counter of responses by family status code.
     */
    public long getStatusResponseCount(final Status.Family family) {
        return (long) this.responseStatusCounter.get(family).count();
    }

    /**
     * Returns a double because the gauge reads a double value.
     */
    private double getActiveRequestCount() {
        return activeRequestCount.sum();
    }

    /**
     * Time statistics for all inbound request.
     *
     * @return the timer
     */
    public Timer getResponseTime() {
        return this.responseTime;
    }

}
