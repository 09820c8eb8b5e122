package org.braledex.openig.filter;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.handler.Handlers;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.JsonValues;

/**
 * Creates and initializes a {@link org.braledex.http.Handler} which passes requests through the given filter
 * chain before reaching the given handler. Configuration is as follows:
 *
 * <pre>
 * {@code
 *     { "handler": "...",
 *       "filters": "..." }
 * }
 * </pre>
 *
 * @see Handlers#chainOf(org.braledex.http.Handler, java.util.List)
 */
@TypeInfo(ChainHandlerTypeProvider.class)
public class ChainHandlerHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        // "handler" must resolve to a heap Handler. It is the terminus reached after all filters.
        Handler terminus = config.get("handler").as(JsonValues.requiredHeapObject(heap, Handler.class));
        // "filters" is required and must be an array of heap Filter references. Requests pass
        // through them in list order before reaching the handler.
        List<Filter> filters = config.get("filters")
                                     .required()
                                     .expect(List.class)
                                     .as(JsonValueFunctions.listOf(JsonValues.requiredHeapObject(heap, Filter.class)));
        return Handlers.chainOf(terminus, filters);
    }
}
