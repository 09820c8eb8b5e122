/*
 * Runs SAML library code that expects servlet objects by wrapping a request and a response in
 * servlet adapters. handle() first reads a URL-encoded form body, or uses an empty Form for any
 * other content type. handle0 then builds the adapters and calls the subclass's handleSamlRequest
 * inside a promise. Any exception goes to withError, which decides from what the library already
 * wrote into the response adapter whether to return that response or call the failure handler.
 */
package org.braledex.openig.handler.saml;

import java.io.IOException;
import java.util.Objects;

import org.braledex.http.Handler;
import org.braledex.http.header.ContentTypeHeader;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Abstract handler that provides handling of requests and responses via
 * OpenAM's Servlet interfaces.
 */
abstract class AbstractServletHandler implements Handler {

    private final Handler failureHandler;

    private final boolean useOriginalUri;

    AbstractServletHandler(Handler failureHandler, boolean useOriginalUri) {
        this.failureHandler = Objects.requireNonNull(failureHandler);
        this.useOriginalUri = useOriginalUri;
    }

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        // Only a form-encoded content type causes the body to be read. If reading it fails, the
        // IOException becomes ResponseUtils' illegal-state response.
        Promise<Form, IOException> formPromise = "application/x-www-form-urlencoded"
                .equals(ContentTypeHeader.valueOf(request).getType())
                ? request.getEntity().getFormAsync()
                : Promises.newResultPromise(new Form());

        return formPromise.thenAsync(form -> handle0(context, request, form),
                                     ResponseUtils::newIllegalStateExceptionPromise);
    }

    private Promise<Response, NeverThrowsException> handle0(Context context, Request request, Form form) {
        ChfHttpServletRequestAdapter servletRequestAdapter = new ChfHttpServletRequestAdapter(context, request, form,
                                                                                              useOriginalUri);
        // The response adapter starts as 200 OK with no-store caching, and the SAML code writes
        // its status and body into it.
        ChfHttpServletResponseAdapter servletResponseAdapter = new ChfHttpServletResponseAdapter(defaultResponse());

        // Promises.newPromise turns an exception thrown by the callable into a failed promise,
        // which thenCatchAsync then handles. The session comes from the SessionContext found in
        // the context chain.
        return Promises.newPromise(() -> {
                    SessionContext sessionContext = context.asContext(SessionContext.class);
                    return handleSamlRequest(sessionContext.getSession(),
                                             servletRequestAdapter,
                                             servletResponseAdapter);
                })
                .thenCatchAsync(error -> withError(context, request,
                                                   SamlSupport.embeddedResponse(servletResponseAdapter),
                                                   error));
    }

    /**
     * Process a request via OpenAM servlets.
     *
     * @param session session
     * @param servletRequestAdapter wraps a provide CHF request in a servlet request interface
     * @param servletResponseAdapter wraps a provide CHF response in a servlet response interface
     * @return a response
     * @throws Exception if any error occurs
     */
    abstract Response handleSamlRequest(Session session,
                                        ChfHttpServletRequestAdapter servletRequestAdapter,
                                        ChfHttpServletResponseAdapter servletResponseAdapter)
            throws Exception;

    private Promise<Response, NeverThrowsException> withError(Context context,
                                                              Request request,
                                                              Response embeddedResponse,
                                                              Exception e) {
        // An unsuccessful status written by the library is passed on to the failure handler
        // unchanged.
        if (!embeddedResponse.getStatus().isSuccessful()) {
            return failureHandler.handle(
                    new SamlFailureContext(context, embeddedResponse.getStatus(), e),
                    request);
        }

        // A successful status with no body means the library produced nothing usable, so the
        // failure handler gets 500.
        if (embeddedResponse.getEntity().isRawContentEmpty()) {
            return failureHandler.handle(
                    new SamlFailureContext(context, Status.INTERNAL_SERVER_ERROR, e),
                    request);
        }

        // A successful status with content is returned as written by the library, even though an
        // exception was thrown.
        return Promises.newResultPromise(embeddedResponse);
    }

    private Response defaultResponse() {
        return new Response(Status.OK).putHeaders(SamlSupport.CACHE_CONTROL_NO_STORE);
    }
}
