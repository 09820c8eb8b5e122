// Stand-in for the SAML library: the service provider's assertion consumer.
package com.sun.identity.saml2.profile;

import static com.sun.identity.saml2.common.SAML2Utils.child;
import static com.sun.identity.saml2.common.SAML2Utils.childText;
import static com.sun.identity.saml2.common.SAML2Utils.children;

import com.sun.identity.saml2.assertion.Assertion;
import com.sun.identity.saml2.assertion.AuthnContext;
import com.sun.identity.saml2.assertion.AuthnStatement;
import com.sun.identity.saml2.assertion.Subject;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;

/**
 * Accepts the {@code Response} an identity provider posts to the assertion consumer service.
 */
public final class SPACSUtils {

    private static final Duration SKEW = Duration.ofMinutes(1);

    private SPACSUtils() {
    }

    /**
     * Accepts the {@code SAMLResponse} posted to the assertion consumer service, whose URL ends with
     * {@code /metaAlias/<alias of the service provider>}. The response must come from a known identity provider with
     * a success status, and hold one assertion signed by a certificate of the identity provider's metadata (an
     * enveloped XML signature whose one reference names the assertion), from the same issuer, answering a pending
     * request of this service provider, for the URL of the request and the service provider's audience, and valid
     * now. A response that is refused sets the status 400.
     *
     * @param request the request of the user agent
     * @param response the response, whose status is set when the message is refused
     * @param out unused: nothing is written
     * @return {@code Assertion}, {@code Subject}, {@code SessionIndex} (of the first authentication statement),
     * {@code attributeMap} (attribute name to values) and {@code RelayState}
     * @throws SAML2Exception if the response is refused
     */
    public static Map<String, Object> processResponseForFedlet(final HttpServletRequest request,
                                                               final HttpServletResponse response,
                                                               final PrintWriter out) throws SAML2Exception {
        try {
            return process(request);
        } catch (SAML2Exception | DateTimeParseException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            throw e instanceof SAML2Exception ? (SAML2Exception) e : new SAML2Exception(e);
        }
    }

    private static Map<String, Object> process(final HttpServletRequest request) throws SAML2Exception {
        final String url = request.getRequestURL().toString();
        final int alias = url.indexOf("/metaAlias/");
        final SAML2MetaManager manager = new SAML2MetaManager();
        final String spEntityId = manager.getEntityByMetaAlias(
                alias < 0 ? request.getParameter("metaAlias") : url.substring(alias + "/metaAlias".length()));
        final String samlResponse = request.getParameter("SAMLResponse");
        if (spEntityId == null || samlResponse == null) {
            throw new SAML2Exception("No hosted SP for " + url + " or no SAMLResponse");
        }
        final Element message = SAML2Utils.decode(samlResponse, false);
        final String idpEntityId = childText(message, "Issuer");
        final Element idp = manager.getIDPSSODescriptor("/", idpEntityId);
        if (!"Response".equals(message.getLocalName()) || idp == null) {
            throw new SAML2Exception("Not a Response from a known IDP: " + idpEntityId);
        }
        if (!SAML2Utils.SUCCESS.equals(SAML2Utils.statusCode(message))) {
            throw new SAML2Exception("The IDP answered " + SAML2Utils.statusCode(message));
        }
        final List<Element> assertions = children(message, "Assertion");
        if (assertions.size() != 1) {
            throw new SAML2Exception("The Response must hold one plain assertion");
        }
        final Element assertion = assertions.get(0);
        verifySignature(assertion, certificates(idp));

        final Instant now = Instant.now();
        final Element subject = child(assertion, "Subject");
        final Element confirmation = child(child(subject, "SubjectConfirmation"), "SubjectConfirmationData");
        final Element conditions = child(assertion, "Conditions");
        final Set<String> audiences = children(child(conditions, "AudienceRestriction"), "Audience")
                .stream().map(e -> e.getTextContent().trim()).collect(Collectors.toSet());
        if (!idpEntityId.equals(childText(assertion, "Issuer")) || childText(subject, "NameID") == null
                || confirmation == null || conditions == null || !url.equals(confirmation.getAttribute("Recipient"))
                || !audiences.contains(spEntityId)
                || !before(now, confirmation.getAttribute("NotOnOrAfter"))
                || !before(now, conditions.getAttribute("NotOnOrAfter"))
                || conditions.hasAttribute("NotBefore")
                        && now.plus(SKEW).isBefore(Instant.parse(conditions.getAttribute("NotBefore")))) {
            throw new SAML2Exception("The assertion is not for " + spEntityId + " at " + url + " now");
        }
        if (!SPCache.answered(confirmation.getAttribute("InResponseTo"), idpEntityId)) {
            throw new SAML2Exception("The assertion answers no pending request");
        }

        final String nameId = childText(subject, "NameID");
        final List<Element> statements = children(assertion, "AuthnStatement");
        final List<AuthnStatement> authnStatements = new ArrayList<>();
        for (Element statement : statements) {
            final String classRef = childText(child(statement, "AuthnContext"), "AuthnContextClassRef");
            authnStatements.add(() -> (AuthnContext) () -> classRef);
        }
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();
        for (Element statement : children(assertion, "AttributeStatement")) {
            for (Element attribute : children(statement, "Attribute")) {
                attributes.computeIfAbsent(attribute.getAttribute("Name"), name -> new LinkedHashSet<>())
                          .addAll(children(attribute, "AttributeValue").stream()
                                                                        .map(e -> e.getTextContent().trim())
                                                                        .collect(Collectors.toList()));
            }
        }
        final Map<String, Object> result = new HashMap<>();
        result.put("Assertion", (Assertion) () -> authnStatements);
        result.put("Subject", (Subject) () -> () -> nameId);
        result.put("SessionIndex", statements.isEmpty() ? null : statements.get(0).getAttribute("SessionIndex"));
        result.put("attributeMap", attributes);
        result.put("RelayState", request.getParameter("RelayState"));
        return result;
    }

    private static boolean before(final Instant now, final String notOnOrAfter) {
        return !notOnOrAfter.isEmpty() && now.minus(SKEW).isBefore(Instant.parse(notOnOrAfter));
    }

    private static List<X509Certificate> certificates(final Element idp) throws SAML2Exception {
        final List<X509Certificate> certificates = new ArrayList<>();
        try {
            for (Element key : children(idp, "KeyDescriptor")) {
                if (!"encryption".equals(key.getAttribute("use"))) {
                    for (Element data : children(child(key, "KeyInfo"), "X509Data")) {
                        final byte[] der = Base64.getMimeDecoder().decode(childText(data, "X509Certificate"));
                        certificates.add((X509Certificate) CertificateFactory.getInstance("X.509")
                                .generateCertificate(new ByteArrayInputStream(der)));
                    }
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new SAML2Exception(e);
        }
        return certificates;
    }

    private static void verifySignature(final Element signed, final List<X509Certificate> certificates)
            throws SAML2Exception {
        final Element signature = child(signed, "Signature");
        if (signature == null || !XMLSignature.XMLNS.equals(signature.getNamespaceURI())) {
            throw new SAML2Exception("The assertion is not signed");
        }
        signed.setIdAttributeNS(null, "ID", true);
        try {
            for (X509Certificate certificate : certificates) {
                final DOMValidateContext context =
                        new DOMValidateContext(KeySelector.singletonKeySelector(certificate.getPublicKey()), signature);
                context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
                final XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
                final List<Reference> references = xmlSignature.getSignedInfo().getReferences();
                if (references.size() == 1 && references.get(0).getURI().equals("#" + signed.getAttribute("ID"))
                        && xmlSignature.validate(context)) {
                    return;
                }
            }
        } catch (MarshalException | XMLSignatureException e) {
            throw new SAML2Exception(e);
        }
        throw new SAML2Exception("The signature of the assertion is not valid");
    }
}
