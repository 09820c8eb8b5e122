// Stand-in for the SAML library: the service provider's single logout.
package com.sun.identity.saml2.profile;

import static com.sun.identity.saml2.common.SAML2Utils.escape;

import com.sun.identity.saml2.common.NameIDInfoKey;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Sends a {@code LogoutRequest} to an identity provider and accepts its {@code LogoutResponse}.
 */
public final class SPSingleLogout {

    private SPSingleLogout() {
    }

    /**
     * Builds a {@code LogoutRequest} for the name identifier and session index, and sends it to the identity
     * provider's single logout service through the binding. The request ID is cached until the answer comes; the
     * relay state is cached under a new ID, which is sent as relay state instead.
     *
     * @param request the request of the user agent
     * @param response where the redirect or the auto-posting form is written
     * @param out unused: the form is written through the response
     * @param binding HTTP-Redirect or HTTP-POST
     * @param paramsMap {@code infoKey} (a {@link NameIDInfoKey} string), {@code SessionIndex}, {@code idpEntityID},
     * and optionally {@code RelayState}
     * @param auditor unused
     * @throws SAML2Exception if the identity provider has no metadata or lacks the binding
     */
    public static void initiateLogoutRequest(final HttpServletRequest request, final HttpServletResponse response,
                                             final PrintWriter out, final String binding,
                                             final Map<String, String> paramsMap, final Object auditor)
            throws SAML2Exception {
        final NameIDInfoKey key = NameIDInfoKey.parse(paramsMap.get("infoKey"));
        final String idpEntityId = paramsMap.get("idpEntityID");
        final String destination = SAML2Utils.endpoint(new SAML2MetaManager().getIDPSSODescriptor("/", idpEntityId),
                                                       "SingleLogoutService", binding);
        if (destination == null) {
            throw new SAML2Exception("No " + binding + " single logout service for IDP " + idpEntityId);
        }
        final String id = SAML2Utils.newId();
        final String xml = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" Version=\"2.0\""
                + " IssueInstant=\"" + SAML2Utils.now() + "\" Destination=\"" + escape(destination) + "\">"
                + "<saml:Issuer>" + escape(key.getHostEntityID()) + "</saml:Issuer>"
                + "<saml:NameID>" + escape(key.getNameIDValue()) + "</saml:NameID>"
                + "<samlp:SessionIndex>" + escape(paramsMap.get("SessionIndex")) + "</samlp:SessionIndex>"
                + "</samlp:LogoutRequest>";
        String relayState = paramsMap.get("RelayState");
        if (relayState != null) {
            final String relayStateId = SAML2Utils.newId();
            SPCache.put(SPCache.relayStateHash, relayStateId, relayState);
            relayState = relayStateId;
        }
        SPCache.put(SPCache.requestHash, id, idpEntityId);
        SAML2Utils.send(response, destination, binding, "SAMLRequest", xml, relayState);
    }

    /**
     * Refuses a {@code LogoutRequest} of an identity provider: only the service provider starts single logout here.
     *
     * @param request the request of the user agent
     * @param response the response
     * @param out the writer of the response
     * @param samlRequest the message
     * @param relayState the relay state
     * @throws SAML2Exception always
     */
    public static void processLogoutRequest(final HttpServletRequest request, final HttpServletResponse response,
                                            final PrintWriter out, final String samlRequest, final String relayState)
            throws SAML2Exception {
        throw new SAML2Exception("Single logout started by the IDP is not supported");
    }

    /**
     * Accepts the {@code LogoutResponse} of the identity provider: deflated if it came by HTTP-Redirect (a GET),
     * it must answer a pending request sent to its issuer, with a success status.
     *
     * @param request the request of the user agent
     * @param response unused
     * @param samlResponse the message
     * @param relayState unused: the caller looks it up
     * @return {@code idpEntityID} and {@code InResponseTo}
     * @throws SAML2Exception if the message is refused
     */
    public static Map<String, String> processLogoutResponse(final HttpServletRequest request,
                                                            final HttpServletResponse response,
                                                            final String samlResponse, final String relayState)
            throws SAML2Exception {
        final Element message = SAML2Utils.decode(samlResponse, "GET".equals(request.getMethod()));
        final String issuer = SAML2Utils.childText(message, "Issuer");
        final String inResponseTo = message.getAttribute("InResponseTo");
        if (!"LogoutResponse".equals(message.getLocalName()) || issuer == null
                || !SPCache.answered(inResponseTo, issuer)) {
            throw new SAML2Exception("Not a LogoutResponse answering a pending request");
        }
        if (!SAML2Utils.SUCCESS.equals(SAML2Utils.statusCode(message))) {
            throw new SAML2Exception("The IDP answered " + SAML2Utils.statusCode(message));
        }
        return Map.of("idpEntityID", issuer, "InResponseTo", inResponseTo);
    }
}
