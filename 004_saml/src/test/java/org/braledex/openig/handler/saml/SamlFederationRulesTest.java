package org.braledex.openig.handler.saml;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.braledex.openig.handler.saml.SamlTestSupport.body;
import static org.braledex.openig.handler.saml.SamlTestSupport.form;
import static org.braledex.openig.handler.saml.SamlTestSupport.submit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.time.Clock;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.RootContext;
import org.braledex.standin.saml.SamlIdentityProvider;
import org.braledex.util.MapDecorator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules SAML federation rests on, through a SamlFederationFilter built by a heap, with the identity provider
 * stand-in: the guard before the protected resource, the assertion consumer and single logout.
 */
class SamlFederationRulesTest {

    private static final String BASE = "http://127.0.0.1:8130/app";
    private static final String KERBEROS = "urn:oasis:names:tc:SAML:2.0:ac:classes:Kerberos";

    @TempDir
    static Path instance;
    private static SamlIdentityProvider idp;

    private final Session session = new MapSession();
    private HeapImpl heap;

    @BeforeAll
    static void startIdentityProvider() throws Exception {
        SamlTestSupport.writeServiceProvider(instance.resolve("SAML"), "sp", BASE);
        idp = SamlTestSupport.startIdentityProvider(instance.resolve("SAML"));
    }

    @AfterAll
    static void stopIdentityProvider() {
        idp.stop();
    }

    @AfterEach
    void destroyHeap() {
        heap.destroy();
    }

    @Nested
    class SsoFilter {

        @Test
        void withoutSessionPostsAnAuthnRequestRelayingTheUriWithTheMarker() throws Exception {
            final Response response = call(filter(object()), "GET", BASE + "/page?x=1", null);

            final Map<String, String> form = form(response.getEntity().getStringAsync().getOrThrow());
            assertEquals("http://127.0.0.1:" + idp.port() + "/sso", form.get("action"));
            assertEquals(BASE + "/page?x=1&_ig=true", form.get("RelayState"));
            assertEquals("no-store", response.getHeaders().getFirst("Cache-Control"));
        }

        @Test
        void markerWithoutSessionStopsTheLoop() throws Exception {
            assertEquals(400, call(filter(object()), "GET", BASE + "/page?_ig=true", null).getStatus().getCode());
        }

        @Test
        void validSessionPassesWithoutTheMarker() throws Exception {
            session.put("subjectMapping", "demo");

            final Response response = call(filter(object()), "GET", BASE + "/page?x=1&_ig=true", null);

            assertEquals("upstream " + BASE + "/page?x=1", response.getEntity().getStringAsync().getOrThrow());
        }
    }

    @Nested
    class AssertionConsumer {

        @Test
        void mapsTheSubjectAndTheAttributesFoundThenGoesToRedirectUriWithoutRelayState() throws Exception {
            final Filter filter = filter(object(field("subjectMapping", "user"),
                                                field("assertionMapping", object(field("email", "mail"),
                                                                                 field("phone", "telephoneNumber")))));
            final Map<String, String> answer =
                    signIn(filter, BASE + "/SPInitiatedSSO?AuthnContextClassRef=" + KERBEROS);

            final Response response = call(filter, "POST", answer.get("action"), body(answer));

            assertEquals(302, response.getStatus().getCode());
            assertEquals("/default", response.getHeaders().getFirst("Location"));
            assertEquals("demo", session.get("user"));
            assertEquals(List.of("demo@example.com"), session.get("email"));
            assertFalse(session.containsKey("phone"));
            assertEquals(KERBEROS, session.get("authnContext"));
            assertTrue(((String) session.get("sessionIndexMapping")).startsWith("_"));
        }

        @Test
        void refusesAReplayedAnUnsignedAndAMissingResponse() throws Exception {
            final Filter filter = filter(object());
            final Map<String, String> answer = signIn(filter, BASE + "/page");
            final String acs = answer.get("action");
            final String unsigned = body(SamlTestSupport.tampered(answer, "Signature", "Removed"));
            assertEquals(302, call(filter, "POST", acs, body(answer)).getStatus().getCode());
            session.clear();

            for (String body : List.of(body(answer), unsigned, "RelayState=x")) {
                final Response refused = call(filter, "POST", acs, body);
                assertEquals(400, refused.getStatus().getCode(), body);
                assertEquals("SAML processing error", refused.getEntity().getStringAsync().getOrThrow());
            }
            assertTrue(session.isEmpty());
        }
    }

    @Nested
    class SingleLogout {

        @Test
        void logoutExpressionStartsSingleLogoutWithASessionElseGoesToLogoutUri() throws Exception {
            final Filter filter = filter(object(field("logoutURI", "/bye"),
                                                field("logoutExpression",
                                                      "${request.uri.path == '/app/logout'}")));
            assertEquals("/bye", call(filter, "GET", BASE + "/logout", null).getHeaders().getFirst("Location"));

            final Map<String, String> answer = signIn(filter, BASE + "/page");
            call(filter, "POST", answer.get("action"), body(answer));
            final Response response = call(filter, "GET", BASE + "/logout", null);

            assertEquals(302, response.getStatus().getCode());
            assertTrue(response.getHeaders().getFirst("Location")
                               .startsWith("http://127.0.0.1:" + idp.port() + "/slo?SAMLRequest="));
        }

        @Test
        void refusesWithoutSessionOrWithABindingTheServiceProviderLacks() throws Exception {
            final Filter filter = filter(object());
            assertEquals(500, call(filter, "GET", BASE + "/SPInitiatedSLO", null).getStatus().getCode());

            session.put("subjectMapping", "demo");
            session.put("sessionIndexMapping", "_1");
            final Response response = call(filter, "GET", BASE + "/SPInitiatedSLO?binding="
                    + "urn:oasis:names:tc:SAML:2.0:bindings:SOAP", null);

            assertEquals(500, response.getStatus().getCode());
            assertEquals("demo", session.get("subjectMapping"));
        }
    }

    /** Sends the AuthnRequest the filter answers with to the identity provider, and returns the form it answers. */
    private Map<String, String> signIn(final Filter filter, final String uri) throws Exception {
        final Response start = call(filter, "GET", uri, null);
        return form(submit(form(start.getEntity().getStringAsync().getOrThrow())).body());
    }

    private Filter filter(final Map<String, Object> config) throws Exception {
        heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(
                new DropwizardMeterRegistry(newClock(Clock.systemUTC()))));
        heap.put("Environment", new Environment() {
            @Override
            public File getInstanceDirectory() {
                return instance.toFile();
            }

            @Override
            public File getTempDirectory() {
                return instance.toFile();
            }
        });
        config.put("redirectURI", "/default");
        heap.init(json(object(field("heap", array(object(field("name", "saml"), field("type", "SamlFederationFilter"),
                                                          field("config", config)))))));
        return heap.get("saml", Filter.class);
    }

    /** Sends a request to the filter in the session; next answers with the URI it got. */
    private Response call(final Filter filter, final String method, final String uri, final String form)
            throws Exception {
        final Request request = new Request().setMethod(method).setUri(URI.create(uri));
        if (form != null) {
            request.getHeaders().put("Content-Type", "application/x-www-form-urlencoded");
            request.setEntity(form);
        }
        return filter.filter(new SessionContext(UriRouterContext.uriRouterContext(new RootContext())
                                                                .originalUri(URI.create(uri)).build(), session),
                             request,
                             (context, next) -> Response.newResponsePromise(
                                     new Response(Status.OK).setEntity("upstream " + next.getUri())))
                     .getOrThrow();
    }

    private static final class MapSession extends MapDecorator<String, Object> implements Session {
        MapSession() {
            super(new HashMap<>());
        }
    }
}
