package org.braledex.openig.filter;

import java.time.Clock;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Adds a Date header to responses unless one already present.
 *
 * <p>The date string is formatted following RFC-1123, in the UTC zone.</p>
 */
public final class DateHeaderFilter implements Filter {

    /**
     * Name of the Date header: {@value}.
     */
    public static final String NAME = "Date";

    /**
     * Date header value formatter (RFC_1123).
     */
    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.RFC_1123_DATE_TIME
                                                                        .withLocale(Locale.US)
                                                                        .withZone(ZoneId.of("UTC"));
    /**
     * Injected so that the time written into headers can be fixed or controlled from outside the
     * filter.
     */
    private final Clock clock;

    /**
     * Constructs a DateHeaderFilter whose values are injected.
     *
     * @param clock the clock used to compute the date
     */
    public DateHeaderFilter(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context,
                                                          Request request,
                                                          Handler next) {
        // The header is added after the next handler has produced the response, so the date marks
        // when the response came back through this filter.
        return next.handle(context, request).thenOnResult(response -> {
            // If the response has no date yet, set it now.
            Headers headers = response.getHeaders();
            // A Date header set further down the chain is kept as is and never overwritten.
            if (!headers.containsKey(NAME)) {
                // The formatter uses Locale.US for English day and month names and UTC as its
                // zone. An Instant carries no zone of its own, so formatting it needs one.
                headers.put(NAME, FORMATTER.format(clock.instant()));
            }
        });
    }

    /** Creates and initializes a date header filter in a route. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // The clock is the heap object named "Clock".
            return new DateHeaderFilter(heap.get("Clock", Clock.class));
        }
    }
}
