/*
 * Builds the SamlFederationHandler, which serves the same SAML endpoints as the federation filter
 * but as a Handler, and is marked deprecated. completeSamlConfig sets fewer options than the
 * filter variant: it reads no redirection marker, logout expression or entity ids, and always uses
 * the default failure handler. create builds a SamlEndpointsFilter whose SP-initiated SSO filter
 * only answers 404. It then wraps that filter so that each request is passed straight into it,
 * with no next handler.
 */
package org.braledex.openig.handler.saml;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.ResponseUtils;
import org.braledex.openig.model.type.service.TypeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create and initialize a SamlFederationHandler in a heap.
 *
 * @see SamlFederationHandlerTypeProvider
 */
@Deprecated(since = "2023.4.0")
@TypeInfo(SamlFederationHandlerTypeProvider.class)
public final class SamlFederationHandlerHeaplet extends AbstractSamlFederationHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(SamlFederationHandlerHeaplet.class);

    @Override
    protected void completeSamlConfig(JsonValue config, String logoutUri, SamlConfig.Builder builder)
            throws HeapException {
        // useOriginalUri defaults to false here, while the filter heaplet defaults it to true. The
        // SLO relay state is the raw RelayState parameter with no fallback, so it can be null or
        // empty. Any configured failureHandler key is not read.
        builder.useOriginalUri(config.get("useOriginalUri").as(evaluatedWithHeapProperties()).defaultTo(false)
                                     .asBoolean())
               .sloRelayStateFunction(
                                                   servletRequest -> servletRequest.getParameter("RelayState"))
               .failureHandler((this::defaultFailureHandler));
    }

    @Override
    protected Object create(SamlConfig samlConfig) {
        // The warning is logged each time an instance is created, not once per process.
        logger.warn("SamlFederationHandler is deprecated and will be removed in a future version.");
        // The SSO filter slot gets a lambda that ignores next and returns an empty 404 response.
        // Whatever reaches that step is answered there, and SpInitiatedSsoHandler is not reached
        // through it.
        SamlEndpointsFilter samlEndpointsFilter = new SamlEndpointsFilter.Builder(samlConfig)
                                                                                             .spInitiatedSsoFilter((
                                                                                                                   context,
                                                                                                                   request,
                                                                                                                   next)
                                                                                                                                   -> ResponseUtils.newEmptyResponseAsync(
                                                                                                                                                                          Status.NOT_FOUND))
                                                                                             .spInitiatedSsoHandler(new SpInitiatedSsoHandler(
                                                                                                                                              samlConfig))
                                                                                             .spInitiatedSloHandler(new SpInitiatedSloHandler(
                                                                                                                                              samlConfig))
                                                                                             .spInitiatedSoapSloHandler(new SpInitiatedSoapSloHandler(
                                                                                                                                                      samlConfig))
                                                                                             .idpInitiatedSloHandler(new IdpInitiatedSloHandler(
                                                                                                                                                samlConfig))
                                                                                             .assertionConsumerHandler(new AssertionConsumerHandler(
                                                                                                                                                    samlConfig))
                                                                                             .build();
        // Adapts the filter to a Handler by passing null as next, so the filter has nothing
        // downstream. The cast gives the lambda its target type, since create is declared to
        // return Object.
        return (Handler) (context, request) -> samlEndpointsFilter.filter(context, request, null);
    }

}
