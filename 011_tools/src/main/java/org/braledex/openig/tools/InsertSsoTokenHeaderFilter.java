/*
 * Copies a token found in the context chain into a request header before passing the request on.
 * The token is looked up as an InternalSsoTokenContext. When none is present, next is never called
 * and the caller gets an error promise from ResponseUtils instead.
 */
package org.braledex.openig.tools;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

public class InsertSsoTokenHeaderFilter implements Filter {
    private final String headerName;

    public InsertSsoTokenHeaderFilter(String headerName) {
        this.headerName = headerName;
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return context.as(InternalSsoTokenContext.class)
                      .map(InternalSsoTokenContext::getValue)
                      .map(value -> {
                          // The request is forwarded with the same context, so the token context
                          // stays visible to later handlers.
                          request.getHeaders().put(headerName, value);
                          return next.handle(context, request);
                      })
                      .orElseGet(() -> ResponseUtils.newIllegalStateExceptionPromise("SsoTokenContext not found"));
    }
}
