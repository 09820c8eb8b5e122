package org.braledex.openig.filter.oauth2;

import static org.braledex.json.JsonValueFunctions.setOf;
import static org.braledex.openig.util.JsonValues.expression;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;

import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.util.Function;

/** Reads the {@code scopes} of an OAuth 2.0 configuration into a {@link ResourceAccess}. */
public final class ResourceAccessConfigSupport {

    private ResourceAccessConfigSupport() {
    }

    /**
     * Returns a function reading the scopes: a list of String expressions (evaluated for each request, over the
     * heap properties and the request bindings), or else a {@link ResourceAccess} heap object or declaration.
     *
     * @param heap the heap
     * @return the function
     */
    public static Function<JsonValue, ResourceAccess, HeapException> resourceAccess(final Heap heap) {
        return scopes -> scopes.isList()
                ? new ExpressionResourceAccess(scopes.as(setOf(
                        expression(String.class, Bindings.bindings().bind(heap.getProperties())))))
                : scopes.as(requiredHeapObject(heap, ResourceAccess.class));
    }
}
