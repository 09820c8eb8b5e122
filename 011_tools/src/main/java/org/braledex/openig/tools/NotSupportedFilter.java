package org.braledex.openig.tools;

import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.CreateRequest;
import org.braledex.json.resource.DeleteRequest;
import org.braledex.json.resource.Filter;
import org.braledex.json.resource.NotSupportedException;
import org.braledex.json.resource.PatchRequest;
import org.braledex.json.resource.QueryRequest;
import org.braledex.json.resource.QueryResourceHandler;
import org.braledex.json.resource.QueryResponse;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.RequestHandler;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.UpdateRequest;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;

/**
 * A {@link Filter} that answers every request with a {@link NotSupportedException}; subclasses override the
 * operations they support.
 */
public abstract class NotSupportedFilter implements Filter {

    @Override
    public Promise<ActionResponse, ResourceException> filterAction(final Context context,
                                                                   final ActionRequest request,
                                                                   final RequestHandler next) {
        return notSupported("action");
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterCreate(final Context context,
                                                                     final CreateRequest request,
                                                                     final RequestHandler next) {
        return notSupported("create");
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterDelete(final Context context,
                                                                     final DeleteRequest request,
                                                                     final RequestHandler next) {
        return notSupported("delete");
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterPatch(final Context context,
                                                                    final PatchRequest request,
                                                                    final RequestHandler next) {
        return notSupported("patch");
    }

    @Override
    public Promise<QueryResponse, ResourceException> filterQuery(final Context context,
                                                                 final QueryRequest request,
                                                                 final QueryResourceHandler handler,
                                                                 final RequestHandler next) {
        return notSupported("query");
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterRead(final Context context,
                                                                   final ReadRequest request,
                                                                   final RequestHandler next) {
        return notSupported("read");
    }

    @Override
    public Promise<ResourceResponse, ResourceException> filterUpdate(final Context context,
                                                                     final UpdateRequest request,
                                                                     final RequestHandler next) {
        return notSupported("update");
    }

    private static <V> Promise<V, ResourceException> notSupported(final String operation) {
        return new NotSupportedException("Operation " + operation + " not supported").asPromise();
    }
}
