/*
 * Builds one Filter from the required "filters" configuration list by resolving each entry to a
 * Filter in the heap and joining them with Filters.chainOf.
 */
package org.braledex.openig.filter;

import java.util.List;

import org.braledex.http.Filter;
import org.braledex.http.filter.Filters;
import org.braledex.json.JsonValueFunctions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;

/**
 * Creates and initializes a chain of {@link org.braledex.http.Filter} filters.
 * Configuration is as follows:
 *
 * <pre>
 * {@code
 *     { "filters": "..." }
 * }
 * </pre>
 *
 * @see Filters#chainOf(java.util.List)
 */
@NoTypeInfo
public class ChainFilterHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        // Fails when "filters" is missing or is not a list, and every element must resolve to a
        // Filter object in the heap.
        List<Filter> filters = config.get("filters")
                                     .required()
                                     .expect(List.class)
                                     .as(JsonValueFunctions.listOf(JsonValues.requiredHeapObject(heap, Filter.class)));
        return Filters.chainOf(filters);
    }
}
