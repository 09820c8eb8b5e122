// Stand-in for the outside JSON resource library: handles requests on resources.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Handles requests on resources. An operation a handler does not override fails with a
 * {@link NotSupportedException}.
 */
public interface RequestHandler {

    /**
     * Performs an action.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the answer
     */
    default Promise<ActionResponse, ResourceException> handleAction(Context context, ActionRequest request) {
        return notSupported("action");
    }

    /**
     * Creates a resource.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the resource created
     */
    default Promise<ResourceResponse, ResourceException> handleCreate(Context context, CreateRequest request) {
        return notSupported("create");
    }

    /**
     * Deletes a resource.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the resource deleted
     */
    default Promise<ResourceResponse, ResourceException> handleDelete(Context context, DeleteRequest request) {
        return notSupported("delete");
    }

    /**
     * Patches a resource.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the resource patched
     */
    default Promise<ResourceResponse, ResourceException> handlePatch(Context context, PatchRequest request) {
        return notSupported("patch");
    }

    /**
     * Queries resources.
     *
     * @param context the context
     * @param request the request
     * @param handler receives each resource found
     * @return the promise of the end of the query
     */
    default Promise<QueryResponse, ResourceException> handleQuery(Context context, QueryRequest request,
                                                                  QueryResourceHandler handler) {
        return notSupported("query");
    }

    /**
     * Reads a resource.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the resource
     */
    default Promise<ResourceResponse, ResourceException> handleRead(Context context, ReadRequest request) {
        return notSupported("read");
    }

    /**
     * Updates a resource.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the resource updated
     */
    default Promise<ResourceResponse, ResourceException> handleUpdate(Context context, UpdateRequest request) {
        return notSupported("update");
    }

    private static <V> Promise<V, ResourceException> notSupported(final String operation) {
        return new NotSupportedException("Operation " + operation + " not supported").asPromise();
    }
}
