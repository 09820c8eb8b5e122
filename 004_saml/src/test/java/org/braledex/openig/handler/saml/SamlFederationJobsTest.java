package org.braledex.openig.handler.saml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.openig.handler.saml.SamlTestSupport.POST;
import static org.braledex.openig.handler.saml.SamlTestSupport.REDIRECT;
import static org.braledex.openig.handler.saml.SamlTestSupport.body;
import static org.braledex.openig.handler.saml.SamlTestSupport.form;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.sun.net.httpserver.HttpServer;

import org.braledex.openig.launcher.GatewayProcess;
import org.braledex.standin.saml.SamlIdentityProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SAML jobs through the program: the gateway started by {@link Main} over an instance whose routes put a
 * SamlFederationFilter before an upstream ({@code /app}) and a SamlFederationHandler at {@code /saml} for the
 * {@code /home} pages, with the identity provider stand-in on a free port.
 */
class SamlFederationJobsTest {

    private static final String KERBEROS = "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos";
    private static final String SESSION = "subject=demo index=_.* context=%s email=\\[demo@example.com] "
            + "groups=\\[staff, admins]";

    @TempDir
    static Path instance;
    private static HttpServer upstream;
    private static SamlIdentityProvider idp;
    private static Process gateway;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            final byte[] page = ("upstream " + exchange.getRequestURI()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        upstream.start();
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + socket.getLocalPort();
        }
        final Path saml = instance.resolve("SAML");
        SamlTestSupport.writeServiceProvider(saml, "app", base + "/app");
        SamlTestSupport.writeServiceProvider(saml, "portal", base + "/saml");
        idp = SamlTestSupport.startIdentityProvider(saml);
        writeInstance("http://127.0.0.1:" + upstream.getAddress().getPort());

        gateway = GatewayProcess.start(instance, List.of(), Map.of(), 120,
                                       () -> new Browser().open(base + "/goodbye") != null);
    }

    @AfterAll
    static void stop() {
        gateway.destroyForcibly();
        idp.stop();
        upstream.stop(0);
    }

    @Test
    void filterSignsInAndReturnsToTheOriginalUrlWithTheSession() throws Exception {
        final Browser post = new Browser();
        assertEquals("upstream /app/page?x=1", post.open(base + "/app/page?x=1").body());
        assertTrue(post.open(base + "/session").body().matches(SESSION.formatted(".*PasswordProtectedTransport")));

        final Browser redirect = new Browser();
        final String url = "/app/b?binding=" + REDIRECT + "&AuthnContextClassRef=" + KERBEROS;
        assertEquals("upstream " + url, redirect.open(base + url).body());
        assertTrue(redirect.open(base + "/session").body().matches(SESSION.formatted(KERBEROS)));

        assertEquals(400, new Browser().open(base + "/app/page?_ig=true").statusCode());
    }

    @Test
    void handlerSignsInAndReturnsToTheRelayStateOrTheRedirectUri() throws Exception {
        final Browser browser = new Browser();
        assertEquals("upstream /home/report", browser.open(base + "/home/report").body());
        assertTrue(browser.open(base + "/session").body().matches(SESSION.formatted(".*PasswordProtectedTransport")));

        final String sso = base + "/saml/SPInitiatedSSO?metaAlias=/portal";
        assertEquals("upstream /home/", new Browser().open(sso + "&binding=" + REDIRECT).body());
        assertEquals(500, new Browser().open(sso + "&idpEntityID=urn:example:saml:nosuch").statusCode());
    }

    @Test
    void assertionConsumerRefusesAResponseWithABadSignature() throws Exception {
        for (String[] change : new String[][] {{">demo<", ">admin<"}, {"Signature", "Removed"}, {"", ""}}) {
            final Browser browser = new Browser();
            browser.tamper = form -> change[0].isEmpty()
                    ? Map.of("action", form.get("action"))
                    : SamlTestSupport.tampered(form, change[0], change[1]);

            final HttpResponse<String> response = browser.open(base + "/app/page");

            assertEquals(400, response.statusCode());
            assertEquals("SAML processing error", response.body());
            assertTrue(browser.open(base + "/session").body().startsWith("subject= "));
        }
    }

    @Test
    void spInitiatedLogoutEndsTheSessionsThenGoesToTheRelayState() throws Exception {
        final Browser browser = new Browser();
        browser.open(base + "/app/page");
        assertEquals("Signed out", browser.open(base + "/app/logout").body());
        assertTrue(browser.open(base + "/session").body().startsWith("subject= "));

        browser.open(base + "/app/page");
        final HttpResponse<String> response = browser.open(base + "/app/SPInitiatedSLO?binding=" + POST
                                                                   + "&RelayState=" + base + "/goodbye?post");
        assertEquals(base + "/goodbye?post", response.uri().toString());
        assertTrue(browser.open(base + "/session").body().startsWith("subject= "));

        assertEquals("Signed out", browser.open(base + "/app/logout").body());
        assertEquals(500, browser.open(base + "/app/SPInitiatedSLO").statusCode());
    }

    private static void writeInstance(final String upstreamUri) throws IOException {
        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"), """
                {"connectors": [{"port": %s, "vertx": {"host": "127.0.0.1"}}], "gatewayUnits": 1}
                """.formatted(URI.create(base).getPort()));
        final String mapping = "\"assertionMapping\": {\"email\": \"mail\", \"groups\": \"memberOf\"}";
        Files.writeString(routes.resolve("app.json"), """
                {"condition": "${request.uri.path.startsWith('/app')}",
                 "handler": {"type": "Chain", "config": {
                   "filters": [{"type": "SamlFederationFilter", "config": {
                     "spEntityId": "urn:example:saml:app", "redirectURI": "/app/", "logoutURI": "/goodbye",
                     "logoutExpression": "${request.uri.path == '/app/logout'}", %s}}],
                   "handler": {"type": "ReverseProxyHandler", "baseURI": "%s"}}}}
                """.formatted(mapping, upstreamUri));
        Files.writeString(routes.resolve("saml.json"), """
                {"condition": "${request.uri.path.startsWith('/saml/')}",
                 "handler": {"type": "SamlFederationHandler",
                             "config": {"redirectURI": "/home/", "logoutURI": "/goodbye", %s}}}
                """.formatted(mapping));
        Files.writeString(routes.resolve("home-in.json"), """
                {"condition": "${request.uri.path.startsWith('/home') and not empty contexts.session.session.subjectMapping}",
                 "handler": {"type": "ReverseProxyHandler", "baseURI": "%s"}}
                """.formatted(upstreamUri));
        Files.writeString(routes.resolve("home-out.json"), """
                {"condition": "${request.uri.path.startsWith('/home')}",
                 "handler": {"type": "StaticResponseHandler", "config": {"status": 302, "headers": {
                   "Location": ["/saml/SPInitiatedSSO?metaAlias=/portal&RelayState=${request.uri}"]}}}}
                """);
        Files.writeString(routes.resolve("session.json"), """
                {"condition": "${request.uri.path == '/session'}",
                 "handler": {"type": "StaticResponseHandler", "config": {"status": 200, "entity":
                   "subject=${contexts.session.session.subjectMapping} index=${contexts.session.session.sessionIndexMapping} context=${contexts.session.session.authnContext} email=${contexts.session.session.email} groups=${contexts.session.session.groups}"}}}
                """);
        Files.writeString(routes.resolve("goodbye.json"), """
                {"condition": "${request.uri.path == '/goodbye'}",
                 "handler": {"type": "StaticResponseHandler", "config": {"status": 200, "entity": "Signed out"}}}
                """);
    }

    /** A user agent keeping its cookies, following redirects and submitting the auto-posting forms. */
    private static final class Browser {

        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        /** Changes the form the identity provider posts to the assertion consumer. */
        UnaryOperator<Map<String, String>> tamper = UnaryOperator.identity();

        HttpResponse<String> open(final String url) throws IOException, InterruptedException {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url)).build();
            while (true) {
                final HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.headers().firstValue("Location").isPresent()) {
                    request = HttpRequest.newBuilder(request.uri().resolve(response.headers().firstValue("Location")
                                                                                   .get())).build();
                } else if (response.body().contains("document.forms[0].submit()")) {
                    Map<String, String> form = form(response.body());
                    form = form.get("action").contains("/fedletapplication/") ? tamper.apply(form) : form;
                    request = HttpRequest.newBuilder(URI.create(form.get("action")))
                                         .header("Content-Type", "application/x-www-form-urlencoded")
                                         .POST(HttpRequest.BodyPublishers.ofString(body(form))).build();
                } else {
                    return response;
                }
            }
        }
    }
}
