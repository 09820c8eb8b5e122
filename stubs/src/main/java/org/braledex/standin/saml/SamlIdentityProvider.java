// Stand-in for a SAML identity provider: signs in a fixed test user and answers AuthnRequest and LogoutRequest.
package org.braledex.standin.saml;

import static com.sun.identity.saml2.common.SAML2Utils.HTTP_POST;
import static com.sun.identity.saml2.common.SAML2Utils.HTTP_REDIRECT;
import static com.sun.identity.saml2.common.SAML2Utils.SUCCESS;
import static com.sun.identity.saml2.common.SAML2Utils.child;
import static com.sun.identity.saml2.common.SAML2Utils.childText;
import static com.sun.identity.saml2.common.SAML2Utils.children;
import static com.sun.identity.saml2.common.SAML2Utils.escape;

import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A SAML identity provider on 127.0.0.1 that signs in one fixed user, {@code demo}, without asking anything.
 * <ul>
 *     <li>{@code GET /metadata}: its metadata (entity {@code urn:example:saml:idp}, its signing certificate, and the
 *     services below through HTTP-Redirect and HTTP-POST), to save as {@code idp.xml} in the SAML directory;</li>
 *     <li>{@code /sso}: takes an {@code AuthnRequest} (GET for HTTP-Redirect, POST for HTTP-POST) from a service
 *     provider of its metadata directory, and answers with an auto-posting form that carries to the requested assertion
 *     consumer service a {@code Response} whose assertion is signed (enveloped XML signature, ECDSA-SHA256): the
 *     user's name identifier, a new session index, the first authentication context class asked for (else
 *     {@code PasswordProtectedTransport}), and the attributes {@code mail}, {@code cn} and {@code memberOf};</li>
 *     <li>{@code /slo}: takes a {@code LogoutRequest}, ends the session it names and answers with a
 *     {@code LogoutResponse} (Success, or Requester if no such session) sent back through the same binding to the
 *     service provider's single logout service.</li>
 * </ul>
 * Any other message gets a 400.
 */
public final class SamlIdentityProvider {

    /** The entity ID of the identity provider. */
    public static final String ENTITY_ID = "urn:example:saml:idp";

    private static final String USER = "demo";
    private static final Map<String, List<String>> ATTRIBUTES = Map.of("mail", List.of("demo@example.com"),
                                                                       "cn", List.of("Demo User"),
                                                                       "memberOf", List.of("staff", "admins"));
    private static final String PASSWORD_PROTECTED_TRANSPORT =
            "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
    private static final String KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgW97kVp2xQliuP2VmC6hyl99hhT09rpbw"
            + "6eFXUJoea5uhRANCAAQ2TLvj+h2Ey3VzGg47EZwcnfa059cgFgGGUnozUAfbxB7JzQbMxUtZ97k2Q2FUu9FgXnq5BENWvA2Cuh3N6STz";
    private static final String CERTIFICATE = "MIIBrDCCAVGgAwIBAgIUFJrJj6UkT4tjwEHos3tKHKDRqhAwCgYIKoZIzj0EAwIwKjEoM"
            + "CYGA1UEAwwfU0FNTCBpZGVudGl0eSBwcm92aWRlciBzdGFuZC1pbjAgFw0yNjEyMTcwNzE3NThaGA8yMTI2MTEyMzA3MTc1OFowKjEoMCYG"
            + "A1UEAwwfU0FNTCBpZGVudGl0eSBwcm92aWRlciBzdGFuZC1pbjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABDZMu+P6HYTLdXMaDjsRnBy"
            + "d9rTn1yAWAYZSejNQB9vEHsnNBszFS1n3uTZDYVS70WBeerkEQ1a8DYK6Hc3pJPOjUzBRMB0GA1UdDgQWBBSzdKYy+ManhT7OhyCSn58C/"
            + "HaMHjAfBgNVHSMEGDAWgBSzdKYy+ManhT7OhyCSn58C/HaMHjAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0kAMEYCIQDXMBrWhvkw"
            + "OhoboLw5twpdqpUJwqhBIjgigwNky/DDMQIhAJncjkelQcfmqFM9HtF4k1MPPA8nnmgm72R1/mf0ChQ8";

    private final HttpServer server;
    private final Path metadataDirectory;
    /** The name identifiers of the open sessions, by session index. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private SamlIdentityProvider(final int port, final Path metadataDirectory) throws IOException {
        this.metadataDirectory = metadataDirectory;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/metadata", exchange -> answer(exchange, 200, "application/samlmetadata+xml", metadata()));
        server.createContext("/sso", exchange -> serve(exchange, true));
        server.createContext("/slo", exchange -> serve(exchange, false));
        server.start();
    }

    /**
     * Starts the identity provider: {@code SamlIdentityProvider <port> <metadata directory>}.
     *
     * @param args the port, and the directory whose {@code *.xml} files hold the metadata of the service providers
     * (read at each message)
     * @throws IOException if the port cannot be bound
     */
    public static void main(final String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: SamlIdentityProvider <port> <metadata-directory>");
            System.exit(2);
        }
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("SAML identity provider on http://127.0.0.1:" + args[0]);
    }

    /**
     * Starts the identity provider.
     *
     * @param port the port on 127.0.0.1, or 0 for a free one
     * @param metadataDirectory the directory of the service providers' metadata
     * @return the identity provider
     * @throws IOException if the port cannot be bound
     */
    public static SamlIdentityProvider start(final int port, final Path metadataDirectory) throws IOException {
        return new SamlIdentityProvider(port, metadataDirectory);
    }

    /**
     * Returns the port the identity provider listens on.
     *
     * @return the port
     */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the identity provider. */
    public void stop() {
        server.stop(0);
    }

    private String metadata() {
        final String base = "http://127.0.0.1:" + port();
        final StringBuilder services = new StringBuilder();
        for (String service : List.of("SingleLogoutService", "SingleSignOnService")) {
            for (String binding : List.of(HTTP_REDIRECT, HTTP_POST)) {
                services.append("<").append(service).append(" Binding=\"").append(binding).append("\" Location=\"")
                        .append(base).append(service.startsWith("SingleLogout") ? "/slo" : "/sso").append("\"/>");
            }
        }
        return "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + ENTITY_ID + "\">"
                + "<IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<KeyDescriptor use=\"signing\"><ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">"
                + "<ds:X509Data><ds:X509Certificate>" + CERTIFICATE + "</ds:X509Certificate></ds:X509Data>"
                + "</ds:KeyInfo></KeyDescriptor>" + services + "</IDPSSODescriptor></EntityDescriptor>\n";
    }

    private void serve(final HttpExchange exchange, final boolean sso) throws IOException {
        final boolean redirect = "GET".equals(exchange.getRequestMethod());
        final String query = redirect ? exchange.getRequestURI().getRawQuery()
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            final String[] nameValue = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                               nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        try {
            if (params.get("SAMLRequest") == null) {
                throw new SAML2Exception("No SAMLRequest");
            }
            final Element request = SAML2Utils.decode(params.get("SAMLRequest"), redirect);
            final String spEntityId = childText(request, "Issuer");
            final Element sp = serviceProvider(spEntityId);
            if (sso) {
                signIn(exchange, request, sp, params.get("RelayState"));
            } else {
                logout(exchange, request, sp, redirect, params.get("RelayState"));
            }
        } catch (Exception e) {
            answer(exchange, 400, "text/plain", "Bad SAML request: " + e.getMessage() + "\n");
        }
    }

    private Element serviceProvider(final String entityId) throws IOException, SAML2Exception {
        try (Stream<Path> files = Files.list(metadataDirectory)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList())) {
                final Element metadata = SAML2Utils.parse(Files.readAllBytes(file));
                if ("EntityDescriptor".equals(metadata.getLocalName())
                        && metadata.getAttribute("entityID").equals(entityId)
                        && child(metadata, "SPSSODescriptor") != null) {
                    return child(metadata, "SPSSODescriptor");
                }
            }
        }
        throw new SAML2Exception("Unknown service provider " + entityId);
    }

    private void signIn(final HttpExchange exchange, final Element request, final Element sp, final String relayState)
            throws Exception {
        final String acs = request.getAttribute("AssertionConsumerServiceURL");
        if (!"AuthnRequest".equals(request.getLocalName())
                || children(sp, "AssertionConsumerService").stream().noneMatch(e -> e.getAttribute("Location").equals(acs))) {
            throw new SAML2Exception("Not an AuthnRequest for an assertion consumer service of the service provider");
        }
        final String classRef = children(child(request, "RequestedAuthnContext"), "AuthnContextClassRef")
                .stream().map(e -> e.getTextContent().trim()).findFirst().orElse(PASSWORD_PROTECTED_TRANSPORT);
        final String sessionIndex = SAML2Utils.newId();
        sessions.put(sessionIndex, USER);
        final Instant now = SAML2Utils.now();
        final String notOnOrAfter = now.plus(5, ChronoUnit.MINUTES).toString();
        final String inResponseTo = escape(request.getAttribute("ID"));
        final StringBuilder attributes = new StringBuilder();
        ATTRIBUTES.forEach((name, values) -> {
            attributes.append("<saml:Attribute Name=\"").append(name).append("\">");
            values.forEach(value -> attributes.append("<saml:AttributeValue>").append(value)
                                              .append("</saml:AttributeValue>"));
            attributes.append("</saml:Attribute>");
        });
        final String assertionId = SAML2Utils.newId();
        final Element response = SAML2Utils.parse((
                "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + SAML2Utils.newId() + "\""
                + " Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acs) + "\""
                + " InResponseTo=\"" + inResponseTo + "\"><saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"" + SUCCESS + "\"/></samlp:Status>"
                + "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + USER + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData Recipient=\"" + escape(acs) + "\" InResponseTo=\"" + inResponseTo
                + "\" NotOnOrAfter=\"" + notOnOrAfter + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + escape(childText(request, "Issuer"))
                + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + sessionIndex + "\">"
                + "<saml:AuthnContext><saml:AuthnContextClassRef>" + escape(classRef)
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement>" + attributes + "</saml:AttributeStatement>"
                + "</saml:Assertion></samlp:Response>").getBytes(StandardCharsets.UTF_8));
        final Element assertion = child(response, "Assertion");
        assertion.setIdAttributeNS(null, "ID", true);
        final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        final Reference reference = factory.newReference(
                "#" + assertionId, factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        final KeyInfoFactory keyInfos = factory.getKeyInfoFactory();
        final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERTIFICATE)));
        final PrivateKey key = KeyFactory.getInstance("EC")
                                         .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(KEY)));
        factory.newXMLSignature(
                factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                                                                        (C14NMethodParameterSpec) null),
                                      factory.newSignatureMethod(SignatureMethod.ECDSA_SHA256, null),
                                      List.of(reference)),
                keyInfos.newKeyInfo(List.of(keyInfos.newX509Data(List.of(certificate)))))
               .sign(new DOMSignContext(key, assertion, child(assertion, "Subject")));
        final StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(response), new StreamResult(xml));
        answer(exchange, 200, "text/html; charset=UTF-8", SAML2Utils.postForm(acs, "SAMLResponse", xml.toString(),
                                                                              relayState));
    }

    private void logout(final HttpExchange exchange, final Element request, final Element sp, final boolean redirect,
                        final String relayState) throws SAML2Exception, IOException {
        final String binding = redirect ? HTTP_REDIRECT : HTTP_POST;
        final String location = SAML2Utils.endpoint(sp, "SingleLogoutService", binding);
        if (!"LogoutRequest".equals(request.getLocalName()) || location == null) {
            throw new SAML2Exception("Not a LogoutRequest from a service provider with a " + binding + " service");
        }
        final String nameId = childText(request, "NameID");
        final String sessionIndex = childText(request, "SessionIndex");
        final boolean ended = nameId != null && sessionIndex != null && sessions.remove(sessionIndex, nameId);
        final String xml = "<samlp:LogoutResponse xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"" + SAML2Utils.newId() + "\""
                + " Version=\"2.0\" IssueInstant=\"" + SAML2Utils.now() + "\" Destination=\"" + escape(location) + "\""
                + " InResponseTo=\"" + escape(request.getAttribute("ID")) + "\">"
                + "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\""
                + (ended ? SUCCESS : "urn:oasis:names:tc:SAML:2.0:status:Requester")
                + "\"/></samlp:Status></samlp:LogoutResponse>";
        if (redirect) {
            exchange.getResponseHeaders().set("Location", SAML2Utils.redirectUrl(location, "SAMLResponse", xml,
                                                                                 relayState));
            answer(exchange, 302, "text/plain", "");
        } else {
            answer(exchange, 200, "text/html; charset=UTF-8",
                   SAML2Utils.postForm(location, "SAMLResponse", xml, relayState));
        }
    }

    private static void answer(final HttpExchange exchange, final int status, final String type, final String body)
            throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (exchange) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
