package org.braledex.openig.handler.saml;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.profile.CacheObject;
import com.sun.identity.saml2.profile.SPCache;
import com.sun.identity.saml2.profile.SPSingleLogout;

import java.util.Optional;

import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.braledex.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes all IDP Initiated Single Logout calls.
 */
final class IdpInitiatedSloHandler extends AbstractServletHandler {

    private static final Logger logger = LoggerFactory.getLogger(IdpInitiatedSloHandler.class);

    private final SamlConfig samlConfig;

    IdpInitiatedSloHandler(final SamlConfig samlConfig) {
        super(samlConfig.failureHandler, samlConfig.useOriginalUri);
        this.samlConfig = samlConfig;
    }

    /**
     * Handles both legs of IdP-initiated logout: a SAMLRequest from the IdP, or a SAMLResponse
     * answering an earlier request. The session is cleaned only after the library call returns, so
     * an exception leaves it untouched.
     */
    @Override
    Response handleSamlRequest(Session session, ChfHttpServletRequestAdapter servletRequest, ChfHttpServletResponseAdapter servletResponse) throws Exception {
        // process the logout call of the IdP
        final String relayStateParameter = servletRequest.getParameter("RelayState");
        Optional<String> relayState = getIdpInitLogoutRelayState(relayStateParameter);
        logger.debug("serviceIdpInitiatedSlo relayState : {}", relayState);

        // The IdP sent a logout request
        String samlRequest = servletRequest.getParameter("SAMLRequest");
        if (samlRequest != null) {
            logger.trace("serviceIdpInitiatedSlo processing IDP request");
            // The library writes its reply through the adapter, and embeddedResponse hands that
            // reply back.
            SPSingleLogout.processLogoutRequest(servletRequest, servletResponse, servletResponse.getWriter(), samlRequest, relayState.orElse(null));
            SamlSupport.cleanSession(session, samlConfig);
            return SamlSupport.embeddedResponse(servletResponse);
        } else {// The IdP replied with a logout response
            String samlResponse = servletRequest.getParameter("SAMLResponse");
            if (samlResponse == null) {
                // Fails if neither SAMLRequest nor SAMLResponse is present; the message lists the
                // parameter names that were received.
                throw new SAML2Exception(
                        "The SLO request was invalid as it did not contain the SAML" + "Requestor the SAML" + "Response"
                                + "parameter, it only had " + servletRequest.getParameterMap().keySet());
            }
            logger.trace("serviceIdpInitiatedSlo processing IDP response");
            SPSingleLogout.processLogoutResponse(servletRequest, servletResponse, samlResponse, relayState.orElse(null));
            SamlSupport.cleanSession(session, samlConfig);

            // relayState could be set, in this case, redirect user to the relay state issued by this SP
            // (resolved from the cache) or to the configured logout URI
            Optional<String> redirect = relayState.filter(target -> !target.equals(relayStateParameter));
            // A relay state equal to the raw parameter was not found in the cache, so the filter
            // drops it and that value is never used as a redirect target. Only a cached value or
            // the configured logout URI is followed.
            if (!redirect.isPresent() && !Strings.isNullOrEmpty(samlConfig.logoutUri)) {
                redirect = Optional.of(samlConfig.logoutUri);
            }
            return redirect.map(SamlSupport::sendRedirect).orElseGet(() -> SamlSupport.embeddedResponse(servletResponse));
        }
    }

    /**
     * The parameter is a key into SPCache.relayStateHash. The entry is removed, so each cached
     * relay state resolves only once. An unknown key yields the parameter itself. A null or empty
     * result falls back to logoutUri when one is configured.
     */
    private Optional<String> getIdpInitLogoutRelayState(String relayStateFromRequest) {
        String relayState = relayStateFromRequest;
        if (relayState != null) {
            CacheObject tmpRs = (CacheObject) SPCache.relayStateHash.remove(relayState);
            if (tmpRs != null) {
                relayState = (String) tmpRs.getObject();
            }
        }

        /**
         *  There should be a parameter representing the intended redirection URL.
         * if relayState is not defined get the logout.url from configuration
         */
        if (Strings.isNullOrEmpty(relayState) && !Strings.isNullOrEmpty(samlConfig.logoutUri)) {
            return Optional.of(samlConfig.logoutUri);
        }
        return Optional.ofNullable(relayState);
    }
}
