package org.braledex.openig.tools;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.AcceptApiVersionHeader;
import org.braledex.http.header.MalformedHeaderException;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.http.routing.Version;
import org.braledex.services.context.Context;
import org.braledex.util.Reject;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces the "Accept-API-Version" request header so that it specifies the configured protocol version, while
 * keeping the resource version requested by the client.
 */
public class ApiVersionProtocolHeaderFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ApiVersionProtocolHeaderFilter.class);

    /** The protocol version for this filter instance. */
    private final Version protocolVersion;

    /**
     * Constructs a new API Version Protocol Header filter.
     *
     * @param protocolVersion
     *         The protocol version to use in subsequent requests.
     */
    public ApiVersionProtocolHeaderFilter(final Version protocolVersion) {
        // A null protocol version is rejected here, so filter() never has to handle one.
        this.protocolVersion = Reject.checkNotNull(protocolVersion, "The protocol version must be specified");
    }

    /** {@inheritDoc} */
    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {

        // A header that cannot be parsed ends the exchange with a 500, and the next handler is
        // never called.
        try {
            /* Retrieve the version of the resource specified by the original request (possibly null). */
            final AcceptApiVersionHeader requestHeader =
                    request.getHeaders().get(AcceptApiVersionHeader.class);
            // A resource version absent from the client's header stays null and is passed on as
            // null, so none is invented.
            final Version requestResourceVersion =
                    requestHeader != null ? requestHeader.getResourceVersion() : null;

            /* Specify the version of the protocol in the filter configuration, and the version of the resource
            in the original request, which may be null. */
            request.getHeaders().put(new AcceptApiVersionHeader(this.protocolVersion,
                                                                requestResourceVersion));
        } catch (final MalformedHeaderException e) {
            logger.error("Malformed '{}' header", "Accept-API-Version", e);
            // The response promise is returned directly, skipping the next handler.
            return Response.newResponsePromise(Responses.newInternalServerError(e));
        }

        // The next handler receives the same request object, now carrying the rewritten header in
        // place of the client's.
        return next.handle(context, request);
    }
}
