// Stand-in for the outside JSON resource library: a filter of requests on resources.
package org.braledex.json.resource;

import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * Filters the requests on resources before they reach the next handler.
 */
public interface Filter {

    /**
     * Filters an action.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ActionResponse, ResourceException> filterAction(Context context, ActionRequest request,
                                                            RequestHandler next);

    /**
     * Filters a creation.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ResourceResponse, ResourceException> filterCreate(Context context, CreateRequest request,
                                                              RequestHandler next);

    /**
     * Filters a deletion.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ResourceResponse, ResourceException> filterDelete(Context context, DeleteRequest request,
                                                              RequestHandler next);

    /**
     * Filters a patch.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ResourceResponse, ResourceException> filterPatch(Context context, PatchRequest request,
                                                             RequestHandler next);

    /**
     * Filters a query.
     *
     * @param context the context
     * @param request the request
     * @param handler receives each resource found
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<QueryResponse, ResourceException> filterQuery(Context context, QueryRequest request,
                                                          QueryResourceHandler handler, RequestHandler next);

    /**
     * Filters a read.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ResourceResponse, ResourceException> filterRead(Context context, ReadRequest request,
                                                            RequestHandler next);

    /**
     * Filters an update.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the answer
     */
    Promise<ResourceResponse, ResourceException> filterUpdate(Context context, UpdateRequest request,
                                                              RequestHandler next);
}
