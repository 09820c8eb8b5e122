package org.braledex.openig.openam;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.util.Randoms;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter inspects the context and sends the AM response to the appropriate
 * ConditionAdviceFilter (CdSso or Sso) to handle it.
 *
 */
class ConditionAdviceSelectFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ConditionAdviceSelectFilter.class);

    /** CDSSO condition advice filter. */
    private final Filter cdSsoConditionAdviceFilter;

    /** SSO condition advice filter. */
    private final Filter ssoConditionAdviceFilter;

    /**
     * Builds a new {@code ConditionAdviceSelectFilter}.
     * @param amService the AmService to use to build the request to the AM.
     * @param authenticationResponseHeaderName the authentication response header name.
     * @param randomValueGenerator Generator of random values used by the CDSSO filter.
     * @param useLegacyAmAdviceEncodingMode whether to use the legacy AM advice encoding mode
     */
    ConditionAdviceSelectFilter(AmService amService,
            String authenticationResponseHeaderName,
            Randoms.UrlFriendlyRandomStringGenerator randomValueGenerator,
            boolean useLegacyAmAdviceEncodingMode) {
        // Both filters are built once and shared by every request that goes through this selector.
        this.cdSsoConditionAdviceFilter = new CdSsoConditionAdviceFilter(amService, randomValueGenerator,
                useLegacyAmAdviceEncodingMode);
        this.ssoConditionAdviceFilter = new SsoConditionAdviceFilter(amService,
                authenticationResponseHeaderName,
                useLegacyAmAdviceEncodingMode);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // The filter is chosen again for each request, from that request's context.
        return select(context).filter(context, request, next);
    }

    @VisibleForTesting
    Filter select(final Context context) {
        // CDSSO is tested first. When both a CdSsoContext and an SsoTokenContext are present, the
        // CDSSO filter wins, so swapping these checks changes behaviour.
        if (context.containsContext(CdSsoContext.class)) {
            logger.trace("Selected CdSsoConditionAdviceFilter.");
            return cdSsoConditionAdviceFilter;
        }
        if (context.containsContext(SsoTokenContext.class)) {
            logger.trace("Selected SsoConditionAdviceFilter.");
            return ssoConditionAdviceFilter;
        }
        logger.trace("No appropriate condition advice filter - propagating to failure handler.");
        // With neither context present, the request goes to next unchanged and no advice is
        // handled.
        return (ctx, req, handler) -> handler.handle(ctx, req);
    }
}
