package org.braledex.openig.filter;

import static java.util.Objects.requireNonNull;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.http.ContextAndRequest;
import org.braledex.services.context.Context;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Runs its delegate filter only for the requests that meet a condition; the other requests go straight to the
 * next handler.
 * <pre>
 * {@code
 * {
 *   "type": "ConditionalFilter",
 *   "config": {
 *     "condition": "${request.uri.path == '/admin'}",
 *     "delegate": "AdminAuthFilter"
 *   }
 * }
 * }
 * </pre>
 * The {@code condition} is a Boolean expression or a boolean.
 */
public class ConditionalFilter implements Filter {

    private final Filter delegate;
    private final AsyncFunction<ContextAndRequest, Boolean, NeverThrowsException> condition;

    /**
     * Creates a conditional filter.
     *
     * @param delegate the filter to run when the condition is met
     * @param condition the condition on the context and the request
     */
    public ConditionalFilter(final Filter delegate,
                             final AsyncFunction<ContextAndRequest, Boolean, NeverThrowsException> condition) {
        this.delegate = requireNonNull(delegate);
        this.condition = requireNonNull(condition);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        return condition(new ContextAndRequest(context, request))
                .thenAsync(met -> Boolean.TRUE.equals(met)
                        ? delegate.filter(context, request, next)
                        : next.handle(context, request));
    }

    @SuppressWarnings("unchecked")
    private Promise<Boolean, NeverThrowsException> condition(final ContextAndRequest contextAndRequest) {
        // The promise only gives its value, so it can be read as a promise of the declared types
        return (Promise<Boolean, NeverThrowsException>) condition.apply(contextAndRequest);
    }
}
