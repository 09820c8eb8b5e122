package org.braledex.openig.openam;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.URI;
import java.util.List;
import java.util.Objects;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.util.Randoms;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This filter intercepts the authn response from the AM upon a failed Authzn when CDSSO is used and builds a new
 * request in order to retry the authentication.
 */
public class CdSsoConditionAdviceFilter extends AbstractConditionAdviceFilter {

    /**
     * Logs encoding failures of the advice claims. When that happens the request is passed on to
     * next as if no advice was present.
     */
    private static final Logger logger = LoggerFactory.getLogger(CdSsoConditionAdviceFilter.class);

    private final Randoms.UrlFriendlyRandomStringGenerator randomValueGenerator;

    /**
     * Create a new instance of {@code CdSsoConditionAdviceFilter}.
     * @param amService the AmService to use to build the request to the AM.
     * @param randomValueGenerator Generator of random values used by the authorize handler.
     * @param useLegacyAmAdviceEncodingMode whether to use the legacy AM advice encoding mode
     *
     */
    CdSsoConditionAdviceFilter(AmService amService, Randoms.UrlFriendlyRandomStringGenerator randomValueGenerator,
            boolean useLegacyAmAdviceEncodingMode) {
        super(amService, useLegacyAmAdviceEncodingMode);
        // The generator is required because every authorize handler built by redirect receives it.
        this.randomValueGenerator = Objects.requireNonNull(randomValueGenerator);
    }

    @Override
    protected Promise<Response, NeverThrowsException> doRedirect(final Context context,
                                                                 final Request request,
                                                                 final Handler next,
                                                                 final List<Advice> advices,
                                                                 final URI uri) {
        String claim;
        try {
            // The advices become a single claims string, built with formatEncoder from the parent
            // filter.
            claim = AdviceFormatter.toClaims(advices, formatEncoder);
        } catch (JsonProcessingException e) {
            // If we cannot encode the advice JSON, well just act like there
            // was no advice
            // but logs it
            logger.error("Error encoding condition advices '{}'.", advices, e);
            // On an encoding failure the response is whatever next returns, so the caller sees the
            // ordinary failure path.
            return next.handle(context, request);
        }

        // This filter is only selected by ConditionAdviceSelectFilter when a CdSsoContext is
        // present, so the lookup relies on that check.
        final CdSsoContext cdssoContext = context.asContext(CdSsoContext.class);

        // The redirect endpoint and cookieBuilder are taken from the CDSSO context
        return redirect(amService.getAgentId(),
                cdssoContext.getCookieBuilder(),
                cdssoContext.getRedirectEndpoint(),
                next,
                claim).handle(UriRouterContext.uriRouterContext(context).originalUri(uri).build(), request);
    }

    @VisibleForTesting
    Handler redirect(final String clientId,
            final CookieBuilder cookieBuilder,
            final String redirectEndpoint,
            final Handler failureHandler,
            final String claim) {
        // The failure handler is next, so a failed authorize attempt falls through to the rest of
        // the chain.
        return new CrossDomainSingleSignOnFilter.OAuth2AuthorizeHandler(amService,
                clientId,
                cookieBuilder,
                randomValueGenerator,
                redirectEndpoint,
                null,
                failureHandler,
                claim);
    }
}
