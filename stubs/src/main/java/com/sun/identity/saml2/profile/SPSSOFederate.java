// Stand-in for the SAML library: the service provider's start of single sign-on.
package com.sun.identity.saml2.profile;

import static com.sun.identity.saml2.common.SAML2Utils.escape;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaException;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Sends an {@code AuthnRequest} to an identity provider.
 */
public final class SPSSOFederate {

    private SPSSOFederate() {
    }

    /**
     * Builds an {@code AuthnRequest} and sends it to the identity provider's single sign-on service through the
     * binding given in the parameters. The request asks for the answer at the service provider's HTTP-POST
     * assertion consumer service; its ID is cached until the answer comes.
     *
     * @param request the request of the user agent
     * @param response where the redirect or the auto-posting form is written
     * @param metaAlias the meta alias of the hosted service provider
     * @param idpEntityID the identity provider
     * @param paramsMap the parameters: {@code binding}, and optionally {@code RelayState} and
     * {@code AuthnContextClassRef} (the classes of authentication context asked for)
     * @param auditor unused
     * @throws SAML2Exception if an entity has no metadata or the identity provider lacks the binding
     */
    public static void initiateAuthnRequest(final HttpServletRequest request, final HttpServletResponse response,
                                            final String metaAlias, final String idpEntityID,
                                            final Map<String, List<String>> paramsMap, final Object auditor)
            throws SAML2Exception {
        final SAML2MetaManager manager = new SAML2MetaManager();
        final String spEntityId = manager.getEntityByMetaAlias(metaAlias);
        final Element sp = manager.getSPSSODescriptor("/", spEntityId);
        final Element idp = manager.getIDPSSODescriptor("/", idpEntityID);
        if (sp == null || idp == null) {
            throw new SAML2MetaException("No metadata for SP " + metaAlias + " or IDP " + idpEntityID);
        }
        final String binding = first(paramsMap, "binding");
        final String destination = SAML2Utils.endpoint(idp, "SingleSignOnService", binding);
        final String acs = SAML2Utils.endpoint(sp, "AssertionConsumerService", SAML2Utils.HTTP_POST);
        if (destination == null || acs == null) {
            throw new SAML2Exception(SAML2Utils.HTTP_POST + " assertion consumer or " + binding
                                             + " single sign-on service missing in the metadata");
        }
        final StringBuilder classRefs = new StringBuilder();
        for (String classRef : paramsMap.getOrDefault("AuthnContextClassRef", List.of())) {
            classRefs.append("<saml:AuthnContextClassRef>").append(escape(classRef)).append("</saml:AuthnContextClassRef>");
        }
        final String id = SAML2Utils.newId();
        final String xml = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + id + "\" Version=\"2.0\""
                + " IssueInstant=\"" + SAML2Utils.now() + "\" Destination=\"" + escape(destination) + "\""
                + " ProtocolBinding=\"" + SAML2Utils.HTTP_POST + "\" AssertionConsumerServiceURL=\"" + escape(acs) + "\">"
                + "<saml:Issuer>" + escape(spEntityId) + "</saml:Issuer>"
                + (classRefs.length() == 0 ? ""
                : "<samlp:RequestedAuthnContext>" + classRefs + "</samlp:RequestedAuthnContext>")
                + "</samlp:AuthnRequest>";
        SPCache.put(SPCache.requestHash, id, idpEntityID);
        SAML2Utils.send(response, destination, binding, "SAMLRequest", xml, first(paramsMap, "RelayState"));
    }

    private static String first(final Map<String, List<String>> params, final String name) {
        final List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
