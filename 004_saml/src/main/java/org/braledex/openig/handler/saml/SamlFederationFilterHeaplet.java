/*
 * Turns the JSON configuration of a SAML federation filter into SamlConfig settings, and then into
 * the filter object placed in the heap. completeSamlConfig reads several settings into the builder
 * it is given: the redirection marker, the original-URI flag, the logout expression, the
 * single-logout relay state rule, the entity ids and the failure handler. Most of these values are
 * evaluated with heap properties before use. create takes the resulting SamlConfig and wires one
 * set of SSO and SLO handlers, plus an SP-initiated SSO filter, into a SamlEndpointsFilter, which
 * is the object it returns.
 */
package org.braledex.openig.handler.saml;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.openig.util.JsonValues.optionalHeapObject;
import static org.braledex.util.Strings.isNullOrEmpty;

import java.util.Optional;
import java.util.function.Function;

import org.braledex.http.Handler;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.TypeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create and initializes a SamlFederationFilter in a heap.
 *
 * @see SpInitiatedSsoFilter
 * @see SamlEndpointsFilter
 * @see SamlFederationFilterTypeProvider
 */
@TypeInfo(SamlFederationFilterTypeProvider.class)
public final class SamlFederationFilterHeaplet extends AbstractSamlFederationHeaplet {

    private static final Logger logger = LoggerFactory.getLogger(SamlFederationFilterHeaplet.class);

    /**
     * Marker name used when redirectionMarker is absent or gives no name. It has the same value as
     * the struct default declared by SamlFederationFilterTypeProvider.
     */
    static final String DEFAULT_REDIRECTION_MARKER = "_ig";
    /**
     * Configuration keys read by completeSamlConfig. Renaming one breaks existing configurations
     * that use it, and the type provider declares the same names.
     */
    static final String REDIRECTION_MARKER = "redirectionMarker";
    static final String FAILURE_HANDLER = "failureHandler";
    static final String LOGOUT_EXPRESSION = "logoutExpression";
    static final String SP_ENTITY_ID = "spEntityId";
    static final String IDP_ENTITY_ID = "idpEntityId";

    /**
     * Used when redirectionMarker is missing, so that enabled and name below resolve to true and
     * "_ig".
     */
    private static final JsonValue DEFAULT_REDIRECTION_MARKER_CONFIG = json(object(
                                                                              field("enabled", true),
                                                                              field("name", DEFAULT_REDIRECTION_MARKER)));
    @Override
    protected void completeSamlConfig(JsonValue config, String logoutUri, SamlConfig.Builder builder)
            throws HeapException {
        JsonValue redirectionMarker = config.get(REDIRECTION_MARKER)
                                            .as(evaluatedWithHeapProperties())
                                            .defaultTo(DEFAULT_REDIRECTION_MARKER_CONFIG);
        // enabled defaults to true even when the object exists but omits it; e.g. {"name": "m"}
        // yields an enabled marker named "m".
        boolean enableRedirectionMarker = redirectionMarker.get("enabled").defaultTo(true).asBoolean();
        String redirectionMarkerName = redirectionMarker.get("name")
                                                        .as(evaluatedWithHeapProperties())
                                                        .defaultTo(DEFAULT_REDIRECTION_MARKER)
                                                        .asString();

        // Turning the marker off hands the builder a null name, whatever name was configured; e.g.
        // {"enabled": false, "name": "x"} ends with null, not "x", and logs a warning.
        if (!enableRedirectionMarker) {
            redirectionMarkerName = null;
            logger.warn("The redirectionMarker has been disabled, IG won't be able "
                                + "to protect against infinite redirects if the SAML session is not "
                                + "available after a successful authentication.");
        }

        // Fallback for the SLO relay state when a request carries no RelayState. With no logoutUri
        // it is the request's own URI as an ASCII string; otherwise it is the fixed logoutUri.
        // Which of the two applies is decided once, here, rather than per request.
        Function<ChfHttpServletRequestAdapter, String> altSloRelayState = isNullOrEmpty(logoutUri)
                                                                                  ? (servletRequest -> servletRequest
                                                                                                                     .requestUri()
                                                                                                                     .toASCIIString())
                                                                                  : (ignore -> logoutUri);
        // Sets every builder option in one chained statement. useOriginalUri defaults to true.
        // logoutExpression defaults to the expression ${false}, so it evaluates to false unless
        // configured. A missing failureHandler reference gives null, which Optional.ofNullable
        // replaces with the defaultFailureHandler method reference.
        builder.useOriginalUri(config.get("useOriginalUri").as(evaluatedWithHeapProperties())
                                     .defaultTo(true)
                                     .asBoolean())
               .redirectionMarker(redirectionMarkerName)
               .logoutExpression(
                                 config.get(LOGOUT_EXPRESSION)
                                       .defaultTo("${false}")
                                       .as(expression(Boolean.class)))
               .sloRelayStateFunction(servletRequest -> {
                   // An empty RelayState counts as absent, the same as a missing one; e.g. with
                   // logoutUri "/bye" and no RelayState the relay state becomes "/bye", and with
                   // RelayState "/r" it stays "/r".
                   String relayState = servletRequest.getParameter("RelayState");
                   return isNullOrEmpty(relayState) ? altSloRelayState.apply(servletRequest) : relayState;
               })
               .spEntityId(config.get(SP_ENTITY_ID)
                                 .as(evaluatedWithHeapProperties())
                                 .asString())
               .idpEntityId(config.get(IDP_ENTITY_ID)
                                  .as(evaluatedWithHeapProperties())
                                  .asString())
               .failureHandler(Optional.ofNullable(config.get(FAILURE_HANDLER)
                                                         .as(optionalHeapObject(heap, Handler.class)))
                                       .orElse(this::defaultFailureHandler));
    }

    @Override
    protected Object create(SamlConfig samlConfig) {
        // One SpInitiatedSsoHandler instance is shared: the SSO filter below and the endpoints
        // filter builder both receive this same object.
        SpInitiatedSsoHandler spInitiatedSsoHandler = new SpInitiatedSsoHandler(samlConfig);
        SpInitiatedSsoFilter spInitiatedSsoFilter = new SpInitiatedSsoFilter(samlConfig, spInitiatedSsoHandler);
        // Every endpoint handler is built from the same samlConfig. The built SamlEndpointsFilter
        // is what the heap holds for this component.
        return new SamlEndpointsFilter.Builder(samlConfig)
                                                          .spInitiatedSsoFilter(spInitiatedSsoFilter)
                                                          .spInitiatedSsoHandler(spInitiatedSsoHandler)
                                                          .spInitiatedSloHandler(new SpInitiatedSloHandler(samlConfig))
                                                          .spInitiatedSoapSloHandler(new SpInitiatedSoapSloHandler(
                                                                                                                   samlConfig))
                                                          .idpInitiatedSloHandler(new IdpInitiatedSloHandler(samlConfig))
                                                          .assertionConsumerHandler(new AssertionConsumerHandler(
                                                                                                                 samlConfig))
                                                          .build();
    }

}
