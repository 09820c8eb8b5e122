// Stand-in for the outside HTTP library: factories of handlers.
package org.braledex.http.handler;

import java.util.Arrays;
import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;

/** Factories of handlers. */
public final class Handlers {

    private Handlers() {
    }

    /**
     * Returns a handler that sends the request through the filters, in order, then to the handler.
     *
     * @param handler the handler at the end of the chain
     * @param filters the filters
     * @return the chain
     */
    public static Handler chainOf(final Handler handler, final Filter... filters) {
        return chainOf(handler, Arrays.asList(filters));
    }

    /**
     * Returns a handler that sends the request through the filters, in order, then to the handler.
     *
     * @param handler the handler at the end of the chain
     * @param filters the filters
     * @return the chain
     */
    public static Handler chainOf(final Handler handler, final List<? extends Filter> filters) {
        Handler chain = handler;
        for (int i = filters.size() - 1; i >= 0; i--) {
            final Filter filter = filters.get(i);
            final Handler next = chain;
            chain = (context, request) -> filter.filter(context, request, next);
        }
        return chain;
    }
}
