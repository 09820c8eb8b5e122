package org.braledex.openig.decoration;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.Name;

/**
 * A {@link Decorator} of {@link Filter}s and {@link Handler}s.
 */
public abstract class AbstractHandlerAndFilterDecorator implements Decorator {

    @Override
    public boolean accepts(final Class<?> type) {
        return Filter.class.isAssignableFrom(type) || Handler.class.isAssignableFrom(type);
    }

    @Override
    public Object decorate(final Object delegate, final JsonValue decoratorConfig, final Heap heap, final Name name)
            throws HeapException {
        if (delegate instanceof Filter) {
            return decorateFilter((Filter) delegate, decoratorConfig, heap, name);
        }
        if (delegate instanceof Handler) {
            return decorateHandler((Handler) delegate, decoratorConfig, heap, name);
        }
        return delegate;
    }

    /**
     * Decorates a filter.
     *
     * @param delegate the filter to decorate
     * @param decoratorConfig the value of the decoration attribute
     * @param heap the heap of the filter
     * @param name the name of the filter
     * @return the decorated filter, or the delegate itself
     * @throws HeapException if the decoration cannot be configured
     */
    protected abstract Filter decorateFilter(Filter delegate, JsonValue decoratorConfig, Heap heap, Name name)
            throws HeapException;

    /**
     * Decorates a handler.
     *
     * @param delegate the handler to decorate
     * @param decoratorConfig the value of the decoration attribute
     * @param heap the heap of the handler
     * @param name the name of the handler
     * @return the decorated handler, or the delegate itself
     * @throws HeapException if the decoration cannot be configured
     */
    protected abstract Handler decorateHandler(Handler delegate, JsonValue decoratorConfig, Heap heap, Name name)
            throws HeapException;
}
