/*
 * Handles SOAP single-logout messages by passing each request to a fresh instance of the library's
 * SP SOAP logout servlet. Its doPost writes the reply into the response adapter, and the adapter's
 * embedded response is returned. Only the failure handler and the original-URI flag are taken from
 * the configuration.
 */
package org.braledex.openig.handler.saml;

import com.sun.identity.saml2.servlet.SPSingleLogoutServiceSOAP;

import org.braledex.http.protocol.Response;
import org.braledex.http.session.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SpInitiatedSoapSloHandler extends AbstractServletHandler {

    private static final Logger logger = LoggerFactory.getLogger(SpInitiatedSoapSloHandler.class);

    SpInitiatedSoapSloHandler(SamlConfig samlConfig) {
        super(samlConfig.failureHandler, samlConfig.useOriginalUri);
    }

    @Override
    Response handleSamlRequest(Session session,
                               ChfHttpServletRequestAdapter servletRequest,
                               ChfHttpServletResponseAdapter servletResponse) throws Exception {
        logger.trace("SLO SOAP handler");

        SPSingleLogoutServiceSOAP spSingleLogoutServiceSOAP = new SPSingleLogoutServiceSOAP();
        spSingleLogoutServiceSOAP.doPost(servletRequest, servletResponse);

        return SamlSupport.embeddedResponse(servletResponse);
    }
}
