package org.braledex.openig.tools;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A filter that inserts the current OpenIG internal SSO Token value as a header into the request being sent to the
 * next handler. If no {@link InternalSsoTokenContext} is available, an internal server error is returned.
 */
public class InsertSsoTokenHeaderFilter implements Filter {

    private final String headerName;

    /**
     * Creates a new filter that will add the internal SSO Token value into the header with the provided name.
     *
     * @param headerName The name of the header to add the internal SSO Token value into.
     */
    public InsertSsoTokenHeaderFilter(final String headerName) {
        this.headerName = headerName;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {

        // Without the token context, the request is not forwarded and the next handler is never
        // called.
        if (!context.containsContext(InternalSsoTokenContext.class)) {
            return Response.newResponsePromise(Responses.newInternalServerError());
        }

        final InternalSsoTokenContext internalSsoTokenContext =
                context.asContext(InternalSsoTokenContext.class);
        // put replaces any value the request already had under this header name.
        request.getHeaders().put(headerName, internalSsoTokenContext.getValue());
        return next.handle(context, request);
    }
}
