/*
 * Dispatches each request to one SAML endpoint handler. First the configured logout expression is
 * evaluated asynchronously against the request bindings. When it yields true and the session holds
 * a valid SSO subject, SP-initiated logout runs. When it yields true without one, a fixed fallback
 * runs: a redirect to the logout URI, or the next handler. When it yields false, the request path
 * is matched against the configured endpoint names. A request matching none of them goes to the
 * SP-initiated SSO filter together with next. Every collaborator comes from the Builder and must
 * be non-null.
 */
package org.braledex.openig.handler.saml;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.el.Bindings.bindings;
import static org.braledex.openig.handler.saml.SamlSupport.sendRedirect;
import static org.braledex.openig.handler.saml.SamlSupport.ssoSessionValid;
import static org.braledex.util.Strings.isNullOrEmpty;
import static org.braledex.util.promise.Promises.newResultPromise;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
    - filter to check the incoming path and select in consequence the right handler (not a chain)
    - the filter should have everything injected any need for handler cration and endpoints filtering
      should happen out of the filter
*/
final class SamlEndpointsFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SamlEndpointsFilter.class);

    private final SamlConfig samlConfig;
    private final Filter spInitiatedSsoFilter;
    private final Handler spInitiatedSsoHandler;
    private final Handler spInitiatedSloHandler;
    private final Handler assertionConsumerHandler;
    private final Handler spInitiatedSoapSloHandler;
    private final Handler idpInitiatedSloHandler;
    private final Filter noSessionLogoutResponseFilter;

    private SamlEndpointsFilter(Builder builder) {
        samlConfig = requireNonNull(builder.samlConfig);
        spInitiatedSsoFilter = requireNonNull(builder.spInitiatedSsoFilter);
        spInitiatedSsoHandler = requireNonNull(builder.spInitiatedSsoHandler);
        spInitiatedSloHandler = requireNonNull(builder.spInitiatedSloHandler);
        assertionConsumerHandler = requireNonNull(builder.assertionConsumerHandler);
        idpInitiatedSloHandler = requireNonNull(builder.idpInitiatedSloHandler);
        spInitiatedSoapSloHandler = requireNonNull(builder.spInitiatedSoapSloHandler);
        // Chosen once at construction. Example: with logoutUri "/loggedout", each logout without a
        // valid session gets a 302 to "/loggedout". With a null or empty logoutUri, the request
        // passes unchanged to next.
        noSessionLogoutResponseFilter = isNullOrEmpty(samlConfig.logoutUri)
                ? (context, request, next) -> next.handle(context, request)
                : (context, request, next) -> newResultPromise(sendRedirect(samlConfig.logoutUri));
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return samlConfig.logoutExpressionFunction.apply(bindings(context, request))
                .thenAsync(matchesLogout -> {
                    // Boolean.TRUE.equals treats a null result like false, so such requests fall
                    // through to endpoint routing.
                    if (Boolean.TRUE.equals(matchesLogout)) {
                        return processLogout(context, request, next);
                    } else {
                        return callEndpoint(context, request, next);
                    }
                });
    }

    private Promise<Response, NeverThrowsException> callEndpoint(final Context context, final Request request, Handler next) {
        // decide which endpoint must be called based on the path
        final String path = samlConfig.requestUri(context, request.getUri().asURI()).getPath();

        // Matching uses contains, not equality, so the first test in this order wins. Example:
        // with endpoint names "slo" and "sloSoap", the path "/saml/sloSoap" contains both, and
        // only the earlier SOAP test sends it to the SOAP handler.
        if (path.contains(samlConfig.spInitiatedSsoEndpoint)) {
            return spInitiatedSsoHandler.handle(context, request);
        } else if (path.contains(samlConfig.spInitiatedSloEndpoint)) {
            return spInitiatedSloHandler.handle(context, request);
        } else if (path.contains(samlConfig.assertionConsumerEndpoint)) {
            return assertionConsumerHandler.handle(context, request);
        } else if (path.contains(samlConfig.singleLogoutEndpointSoap)) {
            return spInitiatedSoapSloHandler.handle(context, request);
        } else if (path.contains(samlConfig.singleLogoutEndpoint)) {
            return idpInitiatedSloHandler.handle(context, request);
        } else {
            // Any path that is not a SAML endpoint goes through the SSO filter, which also
            // receives next.
            return spInitiatedSsoFilter.filter(context, request, next);
        }
    }

    private Promise<Response, NeverThrowsException> processLogout(Context context, Request request, Handler next) {
        // Needs a SessionContext in the context chain.
        final Session session = context.asContext(SessionContext.class).getSession();
        // Validity is decided by ssoSessionValid using the configured subject mapping.
        if (ssoSessionValid(session, samlConfig.subjectMapping)) {
            logger.trace("Logout expression evaluated to true, triggering default SP initiated SLO");
            return spInitiatedSloHandler.handle(context, request);
        } else {
            logger.trace("Logout expression evaluated to true but the session wasn't valid");
            return noSessionLogoutResponseFilter.filter(context, request, next);
        }
    }

    static final class Builder {

        private final SamlConfig samlConfig;

        private Filter spInitiatedSsoFilter;
        private Handler spInitiatedSsoHandler;
        private Handler spInitiatedSloHandler;
        private Handler assertionConsumerHandler;
        private Handler spInitiatedSoapSloHandler;
        private Handler idpInitiatedSloHandler;

        /**
         * Only the config is checked here; unset handlers and the filter are caught when build
         * runs the constructor.
         */
        Builder(SamlConfig samlConfig) {
            this.samlConfig = requireNonNull(samlConfig);
        }

        Builder spInitiatedSsoFilter(Filter spInitiatedSsoFilter) {
            this.spInitiatedSsoFilter = requireNonNull(spInitiatedSsoFilter);
            return this;
        }

        Builder spInitiatedSsoHandler(Handler spInitiatedSsoHandler) {
            this.spInitiatedSsoHandler = requireNonNull(spInitiatedSsoHandler);
            return this;
        }

        Builder spInitiatedSloHandler(Handler spInitiatedSloHandler) {
            this.spInitiatedSloHandler = requireNonNull(spInitiatedSloHandler);
            return this;
        }

        Builder assertionConsumerHandler(Handler assertionConsumerHandler) {
            this.assertionConsumerHandler = requireNonNull(assertionConsumerHandler);
            return this;
        }

        Builder spInitiatedSoapSloHandler(Handler spInitiatedSoapSloHandler) {
            this.spInitiatedSoapSloHandler = requireNonNull(spInitiatedSoapSloHandler);
            return this;
        }

        Builder idpInitiatedSloHandler(Handler idpInitiatedSloHandler) {
            this.idpInitiatedSloHandler = requireNonNull(idpInitiatedSloHandler);
            return this;
        }

        /**
         * Throws NullPointerException if any collaborator setter was never called.
         */
        SamlEndpointsFilter build() {
            return new SamlEndpointsFilter(this);
        }
    }
}
