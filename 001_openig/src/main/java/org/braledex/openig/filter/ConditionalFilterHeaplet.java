package org.braledex.openig.filter;

import org.braledex.http.Filter;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionRequestAsyncFunction;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.util.JsonValues;

/**
 * Creates and initializes a conditional filter in a heap environment. Not documented since already explained in
 * {@link ConditionalFilter} documentation.
 */
@NoTypeInfo
public class ConditionalFilterHeaplet extends GenericHeaplet {

    @Override
    public Object create() throws HeapException {
        Filter delegate = config.get("delegate")
                                .as(JsonValues.requiredHeapObject(heap, Filter.class));
        JsonValue condition = config.get("condition").required();

        // A literal boolean condition is resolved once, when the heap object is created. True
        // hands back the delegate itself and false a pass-through filter, so neither case
        // evaluates anything per request.
        if (condition.isBoolean()) {
            if (condition.asBoolean()) {
                return delegate;
            } else {
                // Fall back to a passAround filter so that this one is avoided to save a few cycles
                return (Filter) (context, request, next) -> next.handle(context, request);
            }
        } else {
            // Any condition that is not a boolean must be a string expression that evaluates to a
            // Boolean. It is evaluated against each request by ConditionalFilter.
            Expression<Boolean> expression = condition.expect(String.class)
                                                      .as(expression(Boolean.class));
            return new ConditionalFilter(delegate, new ExpressionRequestAsyncFunction(expression));
        }

    }
}
