/*
 * Guards a route with SAML SSO. A request whose session is valid goes to the next handler with any
 * redirection marker stripped from its query. Otherwise the filter rewrites the RelayState query
 * parameter to the original URI and hands the request to the SP-initiated SSO handler. When a
 * redirection marker is configured, it is appended to that relay URI on the way out, so seeing it
 * come back while the session is still invalid reveals a loop and the filter answers 400 instead
 * of starting over. An AuthRedirectContext, when present, may rewrite the relay URI first.
 */
package org.braledex.openig.handler.saml;

import java.net.URI;
import java.util.Collections;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.http.util.Uris;
import org.braledex.openig.filter.AuthRedirectContext;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Triggers the SP-initiated flow through the {@link #spInitiatedSsoHandler} if the user's session is not valid,
 * and relays the user to the originating URI.
 */
final class SpInitiatedSsoFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(SpInitiatedSsoFilter.class);

    private final SamlConfig samlConfig;
    private final Handler spInitiatedSsoHandler;

    SpInitiatedSsoFilter(final SamlConfig samlConfig, final Handler spInitiatedSsoHandler) {
        this.samlConfig = Objects.requireNonNull(samlConfig);
        this.spInitiatedSsoHandler = Objects.requireNonNull(spInitiatedSsoHandler);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        Session session = context.asContext(SessionContext.class).getSession();
        // Validity is judged from the session attribute named by the subject mapping.
        if (SamlSupport.ssoSessionValid(session, samlConfig.subjectMapping)) {
            logger.trace("The session was valid, allowing request to pass to next handler");
            // The marker is removed so the protected application never sees it once login has
            // succeeded.
            return next.handle(context, cleanupRedirectionMarker(samlConfig.redirectionMarker, request));
        }

        // The marker is only present if this request already went through the SP-initiated flow,
        // so finding it again while the session is still invalid means the flow loops.
        if (samlConfig.redirectionMarker != null
            && request.getQueryParams().containsKey(samlConfig.redirectionMarker)) {
            logger.warn("An infinite redirection loop has been detected and the flow has been stopped."
                        + " This might be due to a session cookie issue/setting.");
            return ResponseUtils.newEmptyResponseAsync(Status.BAD_REQUEST);
        }

        logger.trace("The session wasn't valid, triggering default SP initiated SSO");
        URI relayState = samlConfig.requestUri(context, request.getUri().asURI());
        relayState = samlConfig.redirectionMarker == null ? relayState : injectRedirectionMarker(samlConfig.redirectionMarker, relayState);

        if (context.containsContext(AuthRedirectContext.class)) {
            relayState = context.asContext(AuthRedirectContext.class).notifyImpendingIgRedirectAndUpdateUri(relayState);
        }

        // Replaces any RelayState already in the query and writes the query back to the request,
        // so the SSO handler reads the relay URI as a request parameter.
        final Form override = request.getQueryParams();
        override.put("RelayState", Collections.singletonList(relayState.toASCIIString()));
        override.toRequestQuery(request);

        return spInitiatedSsoHandler.handle(context, request);
    }

    private static Request cleanupRedirectionMarker(final String redirectionMarker, final Request request) {
        Form form = request.getQueryParams();
        // The query is rewritten only when the marker was actually present, leaving other requests
        // untouched.
        if (redirectionMarker != null && form.containsKey(redirectionMarker)) {
            form.remove(redirectionMarker);
            form.toRequestQuery(request);
        }
        return request;
    }

    private static URI injectRedirectionMarker(final String redirectionMarker, final URI uri) {
        Form marker = new Form();
        marker.putSingle(redirectionMarker, "true");
        return Uris.appendQuery(uri, marker);
    }
}
