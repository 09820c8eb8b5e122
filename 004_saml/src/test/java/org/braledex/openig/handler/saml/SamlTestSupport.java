package org.braledex.openig.handler.saml;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.standin.saml.SamlIdentityProvider;

/** The SAML directory of an instance, the identity provider stand-in and the forms it exchanges with the gateway. */
final class SamlTestSupport {

    static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    private static final Pattern ACTION = Pattern.compile("action=\"([^\"]*)\"");
    private static final Pattern INPUT = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"");

    private SamlTestSupport() {
    }

    /**
     * Writes the metadata of a hosted service provider, {@code <alias>.xml} and {@code <alias>-extended.xml}: its
     * assertion consumer and single logout services (both bindings) under the base URL, its meta alias
     * {@code /<alias>}.
     */
    static void writeServiceProvider(final Path saml, final String alias, final String base) throws IOException {
        final String entityId = "urn:example:saml:" + alias;
        Files.createDirectories(saml);
        Files.writeString(saml.resolve(alias + ".xml"),
                          "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + entityId
                          + "\"><SPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                          + "<SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"" + base
                          + "/fedletSloRedirect\"/><SingleLogoutService Binding=\"" + POST + "\" Location=\"" + base
                          + "/fedletSloRedirect\"/><AssertionConsumerService Binding=\"" + POST + "\" Location=\""
                          + base + "/fedletapplication/metaAlias/" + alias + "\" index=\"0\"/>"
                          + "</SPSSODescriptor></EntityDescriptor>\n");
        Files.writeString(saml.resolve(alias + "-extended.xml"),
                          "<EntityConfig entityID=\"" + entityId + "\" hosted=\"true\"><SPSSOConfig metaAlias=\"/"
                          + alias + "\"/></EntityConfig>\n");
    }

    /** Starts the identity provider on a free port and saves its metadata as {@code idp.xml}. */
    static SamlIdentityProvider startIdentityProvider(final Path saml) throws Exception {
        final SamlIdentityProvider idp = SamlIdentityProvider.start(0, saml);
        Files.writeString(saml.resolve("idp.xml"),
                          send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + idp.port() + "/metadata"))
                                          .build()).body());
        return idp;
    }

    /** Returns the action of the auto-posting form of a page (key {@code action}), then its fields. */
    static Map<String, String> form(final String page) {
        final Map<String, String> form = new LinkedHashMap<>();
        final Matcher action = ACTION.matcher(page);
        if (!action.find()) {
            throw new AssertionError("No form in " + page);
        }
        form.put("action", unescape(action.group(1)));
        for (Matcher input = INPUT.matcher(page); input.find();) {
            form.put(input.group(1), unescape(input.group(2)));
        }
        return form;
    }

    /** Posts the fields of a form (all but {@code action}) to its action, following no redirect. */
    static HttpResponse<String> submit(final Map<String, String> form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(form.get("action")))
                               .header("Content-Type", "application/x-www-form-urlencoded")
                               .POST(HttpRequest.BodyPublishers.ofString(body(form))).build());
    }

    /** Returns the URL-encoded fields of a form, but {@code action}. */
    static String body(final Map<String, String> form) {
        return form.entrySet().stream().filter(e -> !e.getKey().equals("action"))
                   .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), UTF_8))
                   .collect(Collectors.joining("&"));
    }

    /** Returns a form whose SAMLResponse has had a text replaced by another. */
    static Map<String, String> tampered(final Map<String, String> form, final String text, final String by) {
        final Map<String, String> tampered = new LinkedHashMap<>(form);
        final String xml = new String(Base64.getDecoder().decode(form.get("SAMLResponse")), UTF_8);
        tampered.put("SAMLResponse", Base64.getEncoder().encodeToString(xml.replace(text, by).getBytes(UTF_8)));
        return tampered;
    }

    static HttpResponse<String> send(final HttpRequest request) throws IOException, InterruptedException {
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String unescape(final String value) {
        return value.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
