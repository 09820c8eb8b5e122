/*
 * Starts SP-initiated SAML single logout for the user recorded in the gateway session. The
 * constructor decides once how the SP and IdP entity IDs are found: from configuration when set,
 * otherwise from request parameters, with the IdP falling back to a default read from metadata.
 * Each request reads the name ID and session index from the session, then resolves the metaAlias,
 * entity IDs, binding and relay state. It hands these in a parameter map to SPSingleLogout, which
 * writes its output through the response adapter. Only with the SOAP binding does this handler
 * clear the session itself and redirect.
 */
package org.braledex.openig.handler.saml;

import com.sun.identity.saml2.common.NameIDInfoKey;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2SDKUtils;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;
import com.sun.identity.saml2.profile.LogoutUtil;
import com.sun.identity.saml2.profile.SPSingleLogout;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.util.LambdaExceptionUtils;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SpInitiatedSloHandler extends AbstractServletHandler {

    private static final Logger logger = LoggerFactory.getLogger(SpInitiatedSloHandler.class);

    private final SamlConfig samlConfig;
    private final Function<ServletRequest, String> spEntityIdFunction;
    private final org.braledex.util.Function<HttpServletRequest, Optional<String>, SAML2MetaException>
            idpEntityIdFunction;

    SpInitiatedSloHandler(SamlConfig samlConfig) {
        super(samlConfig.failureHandler, samlConfig.useOriginalUri);
        this.samlConfig = samlConfig;
        // Without a configured SP entity ID this function may return null, in which case the ID is
        // later derived from the metaAlias.
        this.spEntityIdFunction = Strings.isNullOrEmpty(samlConfig.spEntityId)
                ? servletRequest -> servletRequest.getParameter("spEntityID")
                : ignored -> samlConfig.spEntityId;
        // IdP lookup order is the configured ID, then the idpEntityID parameter, then the metadata
        // default. rethrowSupplier lets the SAML2MetaException from the default lookup escape the
        // Optional chain.
        this.idpEntityIdFunction = Strings.isNullOrEmpty(samlConfig.idpEntityId)
                ? (servletRequest) -> Optional.ofNullable(servletRequest.getParameter("idpEntityID"))
                        .or(LambdaExceptionUtils.rethrowSupplier(() -> SamlSupport.defaultIdpEntityId(samlConfig.manager)))
                : servletRequest -> Optional.of(samlConfig.idpEntityId);
    }

    @Override
    Response handleSamlRequest(Session session, ChfHttpServletRequestAdapter servletRequest,
                               ChfHttpServletResponseAdapter servletResponse) throws Exception {
        // A null relay state here lets spInitLogoutRelayState supply a default later.
        String relayState = samlConfig.sloRelayStateFunction.apply(servletRequest);
        logger.debug("SP initiated SLO handler, RelayState function value:{}", relayState);
        return serviceSpInitiatedSlo(session, servletRequest, servletResponse, relayState);
    }

    private Response serviceSpInitiatedSlo(final Session session,
                                           final ChfHttpServletRequestAdapter servletRequest,
                                           final ChfHttpServletResponseAdapter servletResponse,
                                           final String relayState) throws SAML2Exception {
        String nameID = (String) session.get(samlConfig.subjectMapping);
        String sessionIndex = (String) session.get(samlConfig.sessionIndexMapping);

        // A logout request needs both values; if either is missing there is no usable SSO session,
        // and the call fails with the bundle's nullNameID message.
        if (Strings.isNullOrEmpty(nameID) || Strings.isNullOrEmpty(sessionIndex)) {
            throw new SAML2Exception(SAML2SDKUtils.bundle.getString("nullNameID"));
        }

        String spEntityId = spEntityIdFunction.apply(servletRequest);
        // The metaAlias parameter wins; otherwise the alias is looked up from the SP entity ID,
        // which may itself be null at this point.
        Optional<String> spMetaAlias = SamlSupport.optionalStringOrSupplier(servletRequest.getParameter("metaAlias"),
                LambdaExceptionUtils.rethrowSupplier(() -> SamlSupport.spMetaAlias(spEntityId, samlConfig.manager)));
        // The supplier derives the SP entity ID from the resolved metaAlias through spEntityId,
        // which throws when the alias is absent or unknown.
        String finalSpEntityId = SamlSupport.stringOrSupplier(spEntityId,
                LambdaExceptionUtils.rethrowSupplier(() -> spEntityId(spMetaAlias.orElse(null), samlConfig.manager)));
        Optional<String> idpEntityID = idpEntityIdFunction.apply(servletRequest);

        logger.debug("serviceSpInitiatedSlo spMetaAlias:{}, spEntityId:{}, idpEntityID: {}", spMetaAlias, finalSpEntityId, idpEntityID);

        // Both the SP alias and the IdP ID are needed to pick the binding and address the request.
        if (spMetaAlias.isEmpty() || idpEntityID.isEmpty()) {
            throw new SAML2Exception("No metadata for SP or IDP");
        }

        String binding = binding(servletRequest, finalSpEntityId, spMetaAlias.get(), idpEntityID.get());
        logger.debug("serviceSpInitiatedSlo binding: {}", binding);

        Map<String, String> paramsMap = new HashMap<>(7);
        // Combines the name ID with the SP and IdP entity IDs into one value string that
        // identifies the federation being logged out.
        NameIDInfoKey infoKey = new NameIDInfoKey(nameID, finalSpEntityId, idpEntityID.get());
        paramsMap.put("infoKey", infoKey.toValueString());
        paramsMap.put("SessionIndex", sessionIndex);
        paramsMap.put("spMetaAlias", spMetaAlias.get());
        paramsMap.put("idpEntityID", idpEntityID.get());
        paramsMap.put("role", "SPRole");
        paramsMap.put("binding", binding);

        // Relay state order is the configured function's value, then the SP's defaultRelayState,
        // then logoutUri. For example, a null function value, an empty default and logoutUri
        // "/bye" yield "/bye"; if all three are absent, no RelayState is put in the map.
        final Optional<String> spRelayState = Optional.ofNullable(relayState).or(() -> spInitLogoutRelayState(finalSpEntityId));
        spRelayState.ifPresent(s -> paramsMap.put("RelayState", s));

        logger.debug("serviceSpInitiatedSlo relayState: {}", spRelayState);

        // The final null argument passes no extension data. Whatever the library produces is
        // written into the response adapter, which later supplies the returned response.
        SPSingleLogout.initiateLogoutRequest(
                servletRequest, servletResponse, servletResponse.getWriter(), binding, paramsMap, null);

        // if this is SOAP, clean IG session
        if ("urn:oasis:names:tc:SAML:2.0:bindings:SOAP".equalsIgnoreCase(binding)) {
            // With SOAP the logout exchange with the IdP completes inside the call above, so the
            // session can be cleared now. The browser is sent to the relay state when there is
            // one.
            SamlSupport.cleanSession(session, samlConfig); // clean IG session
            if (spRelayState.isPresent()) {
                return SamlSupport.sendRedirect(spRelayState.get());
            } else {
                logger.trace("No relayState available after processing a SOAP SLO request");
            }
        }

        // For the other bindings the library's own output, such as a redirect or form, is
        // returned, and the session is left in place here.
        return SamlSupport.embeddedResponse(servletResponse);
    }

    // Determine SLO binding
    private static String binding(
            ChfHttpServletRequestAdapter servletRequest, String spEntityId, String spMetaAlias, String idpEntityID)
            throws SAML2Exception {
        // An explicit binding parameter overrides the one chosen from metadata for SPRole and this
        // IdP. Either way it must be enabled for SLO in the SP profile of realm "/", or the
        // request fails.
        String binding = servletRequest.getParameter("binding");
        if (binding == null) {
            binding = LogoutUtil.getSLOBindingInfo(servletRequest, spMetaAlias, "SPRole", idpEntityID);
        }

        if (!SAML2Utils.isSPProfileBindingSupported("/", spEntityId, "slo", binding)) {
            logger.error("serviceSpInitiatedSlo unsupported binding: {}", binding);
            throw new SAML2Exception(SAML2SDKUtils.bundle.getString("unsupportedBinding"));
        }
        return binding;
    }

    private Optional<String> spInitLogoutRelayState(String spEntityID) {
        String relayStateDefault = SAML2Utils.getAttributeValueFromSSOConfig(
                "/", spEntityID, "SPRole", "defaultRelayState");

        // logoutUri is used only when the SP metadata has no defaultRelayState. If both are empty,
        // the result is an empty Optional.
        if (Strings.isNullOrEmpty(relayStateDefault) && !Strings.isNullOrEmpty(samlConfig.logoutUri)) {
            logger.debug("Using logoutUri:'{}' as logoutRelayState", samlConfig.logoutUri);
            return Optional.of(samlConfig.logoutUri);
        }
        logger.debug("Using default:'{}' as logoutRelayState", relayStateDefault);
        return Optional.ofNullable(relayStateDefault);
    }

    private String spEntityId(String spMetaAlias, SAML2MetaManager manager) throws SAML2MetaException {
        // An empty or null alias is not looked up; both it and an alias with no entity end in the
        // same exception, whose message shows "null" when no alias was given.
        if (!Strings.isNullOrEmpty(spMetaAlias)) {
            String id = manager.getEntityByMetaAlias(spMetaAlias);
            if (id != null) {
                return id;
            }
        }
        throw new SAML2MetaException("No SP Entity ID found for SP metaAlias:" + spMetaAlias);
    }
}
