// Stand-in for the SAML library: request parameters, metadata look-ups and the HTTP-Redirect and HTTP-POST bindings.
package com.sun.identity.saml2.common;

import com.sun.identity.saml2.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.saml2.meta.SAML2MetaManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Helpers of the library. A message goes out through HTTP-Redirect (deflated, base64 and URL-encoded in the
 * query of a 302) or HTTP-POST (base64 in an auto-posting HTML form).
 */
public final class SAML2Utils {

    /** The HTTP-Redirect binding. */
    public static final String HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    /** The HTTP-POST binding. */
    public static final String HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    /** The status code of a success. */
    public static final String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";

    private static final SecureRandom RANDOM = new SecureRandom();

    private SAML2Utils() {
    }

    /**
     * Returns the parameters of a request, each with all its values.
     *
     * @param request the request
     * @return a new mutable map of the parameters
     */
    public static Map<String, List<String>> getParamsMap(final HttpServletRequest request) {
        final Map<String, List<String>> params = new HashMap<>();
        request.getParameterMap().forEach((name, values) -> params.put(name, new ArrayList<>(Arrays.asList(values))));
        return params;
    }

    /**
     * Tells whether the metadata of a service provider declares a profile's service with a binding.
     *
     * @param realm ignored
     * @param spEntityId the service provider
     * @param profile {@code slo} for single logout, else the assertion consumer
     * @param binding the binding
     * @return whether the service provider declares the service with this binding
     */
    public static boolean isSPProfileBindingSupported(final String realm, final String spEntityId,
                                                      final String profile, final String binding) {
        try {
            return endpoint(new SAML2MetaManager().getSPSSODescriptor(realm, spEntityId),
                            "slo".equals(profile) ? "SingleLogoutService" : "AssertionConsumerService",
                            binding) != null;
        } catch (SAML2Exception e) {
            return false;
        }
    }

    /**
     * Returns the first value of an attribute of a hosted service provider's configuration.
     *
     * @param realm ignored
     * @param entityId the service provider
     * @param role ignored: only service providers are hosted
     * @param attribute the name of the attribute
     * @return its first value, or {@code null} if none
     */
    public static String getAttributeValueFromSSOConfig(final String realm, final String entityId,
                                                        final String role, final String attribute) {
        try {
            final SPSSOConfigElement config = new SAML2MetaManager().getSPSSOConfig(realm, entityId);
            final List<String> values = config == null ? null : config.getValue().getAttributes().get(attribute);
            return values == null || values.isEmpty() ? null : values.get(0);
        } catch (SAML2Exception e) {
            return null;
        }
    }

    /**
     * Parses an XML document, refusing document types.
     *
     * @param xml the document
     * @return its root element
     * @throws SAML2Exception if it is not well formed
     */
    public static Element parse(final byte[] xml) throws SAML2Exception {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new SAML2Exception(e);
        }
    }

    /**
     * Returns the child elements of an element that have a local name.
     *
     * @param parent the element, or {@code null}
     * @param localName the local name
     * @return the children, in document order
     */
    public static List<Element> children(final Element parent, final String localName) {
        final List<Element> children = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * Returns the first child element of an element that has a local name.
     *
     * @param parent the element, or {@code null}
     * @param localName the local name
     * @return the child, or {@code null} if none
     */
    public static Element child(final Element parent, final String localName) {
        final List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Returns the text of the first child element of an element that has a local name.
     *
     * @param parent the element, or {@code null}
     * @param localName the local name
     * @return its trimmed text, or {@code null} if none
     */
    public static String childText(final Element parent, final String localName) {
        final Element child = child(parent, localName);
        return child == null ? null : child.getTextContent().trim();
    }

    /**
     * Returns the status code of a response message.
     *
     * @param message the message
     * @return the value of its top status code, or {@code null} if none
     */
    public static String statusCode(final Element message) {
        final Element code = child(child(message, "Status"), "StatusCode");
        return code == null ? null : code.getAttribute("Value");
    }

    /**
     * Returns the location of the first service of a role descriptor with a binding.
     *
     * @param descriptor the role descriptor of the metadata, or {@code null}
     * @param service the local name of the service, such as {@code SingleLogoutService}
     * @param binding the binding
     * @return its {@code Location}, or {@code null} if none
     */
    public static String endpoint(final Element descriptor, final String service, final String binding) {
        return children(descriptor, service).stream()
                                            .filter(e -> e.getAttribute("Binding").equals(binding))
                                            .map(e -> e.getAttribute("Location"))
                                            .findFirst().orElse(null);
    }

    /**
     * Decodes a base64 message, inflating it first if it came through the HTTP-Redirect binding.
     *
     * @param message the message
     * @param inflate whether the message is deflated
     * @return its root element
     * @throws SAML2Exception if it cannot be decoded or parsed
     */
    public static Element decode(final String message, final boolean inflate) throws SAML2Exception {
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(message);
            if (inflate) {
                final Inflater inflater = new Inflater(true);
                inflater.setInput(bytes);
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                while (!inflater.finished()) {
                    final int length = inflater.inflate(buffer);
                    if (length == 0 && inflater.needsInput()) {
                        throw new DataFormatException("Truncated message");
                    }
                    out.write(buffer, 0, length);
                }
                bytes = out.toByteArray();
            }
            return parse(bytes);
        } catch (IllegalArgumentException | DataFormatException e) {
            throw new SAML2Exception(e);
        }
    }

    /**
     * Sends a message to a location through a binding.
     *
     * @param response where the redirect or form is written
     * @param location where the message goes
     * @param binding HTTP-Redirect or HTTP-POST
     * @param parameter {@code SAMLRequest} or {@code SAMLResponse}
     * @param xml the message
     * @param relayState the relay state, or {@code null}
     * @throws SAML2Exception if the binding is another one
     */
    public static void send(final HttpServletResponse response, final String location, final String binding,
                            final String parameter, final String xml, final String relayState)
            throws SAML2Exception {
        if (HTTP_REDIRECT.equals(binding)) {
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader("Location", redirectUrl(location, parameter, xml, relayState));
        } else if (HTTP_POST.equals(binding)) {
            response.setContentType("text/html; charset=UTF-8");
            try {
                final PrintWriter writer = response.getWriter();
                writer.print(postForm(location, parameter, xml, relayState));
                writer.flush();
            } catch (IOException e) {
                throw new SAML2Exception(e);
            }
        } else {
            throw new SAML2Exception(SAML2SDKUtils.bundle.getString("unsupportedBinding") + ": " + binding);
        }
    }

    /**
     * Returns the URL that carries a message through the HTTP-Redirect binding.
     *
     * @param location where the message goes
     * @param parameter {@code SAMLRequest} or {@code SAMLResponse}
     * @param xml the message
     * @param relayState the relay state, or {@code null}
     * @return the location with the deflated, base64 and URL-encoded message and the relay state in its query
     */
    public static String redirectUrl(final String location, final String parameter, final String xml,
                                     final String relayState) {
        final ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        deflater.setInput(xml.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        final byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            deflated.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return location + (location.contains("?") ? "&" : "?") + parameter + "="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), StandardCharsets.UTF_8)
                + (relayState == null ? "" : "&RelayState=" + URLEncoder.encode(relayState, StandardCharsets.UTF_8));
    }

    /**
     * Returns the HTML page that carries a message through the HTTP-POST binding: its form posts the message as soon
     * as it is loaded.
     *
     * @param location where the form posts
     * @param parameter {@code SAMLRequest} or {@code SAMLResponse}
     * @param xml the message
     * @param relayState the relay state, or {@code null}
     * @return the page
     */
    public static String postForm(final String location, final String parameter, final String xml,
                                  final String relayState) {
        final String value = Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
        return "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + escape(location) + "\">"
                + "<input type=\"hidden\" name=\"" + parameter + "\" value=\"" + value + "\"/>"
                + (relayState == null ? ""
                : "<input type=\"hidden\" name=\"RelayState\" value=\"" + escape(relayState) + "\"/>")
                + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>";
    }

    /**
     * Escapes a text for XML or HTML content and attribute values.
     *
     * @param text the text
     * @return the escaped text
     */
    public static String escape(final String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Returns a new message ID: an underscore and 20 random bytes in hexadecimal.
     *
     * @return the ID
     */
    public static String newId() {
        final byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        return "_" + HexFormat.of().formatHex(bytes);
    }

    /**
     * Returns the current instant to the second, as SAML writes it.
     *
     * @return the instant
     */
    public static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }
}
