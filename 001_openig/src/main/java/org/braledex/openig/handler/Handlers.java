package org.braledex.openig.handler;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openig.http.protocol.ResponseUtils;

/** Provides common handlers for reuse. */
public final class Handlers {

    /**
     * Holds only shared constants and is never instantiated.
     */
    private Handlers() {
    }

    /** A handler that generates an empty 403 Forbidden response. */
    public static final Handler FORBIDDEN = (context, request) -> ResponseUtils
            .newEmptyResponseAsync(Status.FORBIDDEN);

    /** A handler that generates an empty 401 Unauthorized response. */
    public static final Handler UNAUTHORIZED = (context, request) -> ResponseUtils
            .newEmptyResponseAsync(Status.UNAUTHORIZED);

    /** A handler that generates an empty 204 No Content response. */
    public static final Handler NO_CONTENT = (context, request) -> {
        Response response = new Response(Status.NO_CONTENT);
        return Response.newResponsePromise(response);
    };

    /** A handler that generates an empty 500 Internal Server Error response. */
    public static final Handler INTERNAL_SERVER_ERROR = (context,
            request) -> ResponseUtils.newEmptyResponseAsync(Status.INTERNAL_SERVER_ERROR);

    /** A handler that generates an empty 400 Bad Request response. */
    public static final Handler BAD_REQUEST = (context, request) -> {
        Response response = new Response(Status.BAD_REQUEST);
        return Response.newResponsePromise(response);
    };
}
