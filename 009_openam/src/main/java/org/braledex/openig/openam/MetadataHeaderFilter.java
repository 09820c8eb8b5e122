package org.braledex.openig.openam;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.util.ProductInfo;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A filter which adds a meta-data header to the request: {@literal X-BraleDex-Edge-Metadata: IG <version>; id = <id>}.
 */
class MetadataHeaderFilter implements Filter {

    private static final String BRALEDEX_VERSION_HEADER_NAME = "X-BraleDex-Edge-Metadata";
    private static final String BRALEDEX_VERSION_HEADER_VALUE_TEMPLATE = "IG %s; id = %s";
    private final Header metadataHeader;

    /**
     * Builds a new metadata header filter.
     * @param productInfo the ProductInfo.
     * @param gatewayId the gateway Id.
     */
    MetadataHeaderFilter(final ProductInfo productInfo, final String gatewayId) {
        // The header is built once per filter. For example, gatewayId "gw-a" gives a value ending
        // in "; id = gw-a", after "IG " and the product version.
        metadataHeader = new GenericHeader(BRALEDEX_VERSION_HEADER_NAME, String.format(BRALEDEX_VERSION_HEADER_VALUE_TEMPLATE,
                productInfo.getVersion(), gatewayId));
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {

        // The same Header instance is put on every request. putHeaders sets it by name on the
        // outgoing request.
        return next.handle(context, request.putHeaders(metadataHeader));
    }

}
