package org.braledex.openig.filter;

import static java.util.Objects.requireNonNull;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.openig.http.ContextAndRequest;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A filter that runs its delegate only for the requests meeting a condition; the other requests go straight
 * to the next handler.
 */
public class ConditionalFilter implements Filter {

    private final Filter delegate;
    private final AsyncFunction<ContextAndRequest, Boolean, NeverThrowsException> condition;

    /**
     * Creates a conditional filter.
     *
     * @param delegate the filter to run when the condition holds
     * @param condition the condition, evaluated for each request
     */
    public ConditionalFilter(final Filter delegate,
                             final AsyncFunction<ContextAndRequest, Boolean, NeverThrowsException> condition) {
        this.delegate = requireNonNull(delegate);
        this.condition = requireNonNull(condition);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        return condition.apply(new ContextAndRequest(context, request))
                        .thenAsync(holds -> Boolean.TRUE.equals(holds)
                                           ? delegate.filter(context, request, next)
                                           : next.handle(context, request),
                                   Responses.noopExceptionAsyncFunction());
    }
}
