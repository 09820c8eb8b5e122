// Stand-in for the outside JSON resource library: filters in front of a request handler.
package org.braledex.json.resource;

import java.util.List;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A request handler that sends each action through the filters, in order, then to the target handler.
 */
public final class FilterChain implements RequestHandler {

    private final RequestHandler target;
    private final List<Filter> filters;

    /**
     * Creates a chain.
     *
     * @param target the handler the last filter hands on to
     * @param filters the filters, in order
     */
    public FilterChain(final RequestHandler target, final Filter[] filters) {
        this.target = target;
        this.filters = List.of(filters);
    }

    @Override
    public Promise<ActionResponse, ResourceException> handleAction(final Context context,
                                                                   final ActionRequest request) {
        return from(0).handleAction(context, request);
    }

    /** Returns the rest of the chain, from the filter at the given index. */
    private RequestHandler from(final int index) {
        if (index >= filters.size()) {
            return target;
        }
        return new RequestHandler() {
            @Override
            public Promise<ActionResponse, ResourceException> handleAction(final Context context,
                                                                           final ActionRequest request) {
                return filters.get(index).filterAction(context, request, from(index + 1));
            }
        };
    }
}
