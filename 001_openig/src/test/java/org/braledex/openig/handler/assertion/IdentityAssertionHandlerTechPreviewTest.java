package org.braledex.openig.handler.assertion;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.braledex.openig.assertion.AssertionPeer.techPreviewAssertion;
import static org.braledex.openig.assertion.AssertionPeer.techPreviewRequest;
import static org.braledex.openig.assertion.AssertionRoutes.TECH_PREVIEW_ENCRYPTION_KEY;
import static org.braledex.openig.assertion.AssertionRoutes.TECH_PREVIEW_SIGNING_KEY;
import static org.braledex.openig.assertion.AssertionRoutes.locationJwt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.util.HashMap;
import java.util.Map;

import org.braledex.http.protocol.Response;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.assertion.AssertionRoutes;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * IdentityAssertionHandlerTechPreview with ScriptableIdentityAssertionPluginTechPreview (by class name), through
 * the route assertion-techpreview.json: a signed JWT in, a signed then encrypted JWT out.
 */
class IdentityAssertionHandlerTechPreviewTest {

    private static final String HANDLER = IdentityAssertionHandlerTechPreview.class.getName();

    private AssertionRoutes routes;

    @BeforeEach
    void setUp(@TempDir final Path directory) throws Exception {
        routes = new AssertionRoutes(directory, "assertion-techpreview.json");
    }

    @AfterEach
    void tearDown() {
        routes.close();
    }

    @Test
    void scriptClaimsComeBackSignedAndEncryptedToTheReferer() throws Exception {
        for (final String user : new String[] {"alice", "carol"}) {
            final Response response = send(claims(user));

            assertEquals(302, response.getStatus().getCode());
            assertTrue(response.getHeaders().getFirst("Location").startsWith("https://peer.example.com/back?jwt="));
            final JwtClaimsSet claims = assertion(response);
            assertEquals(user, claims.get("user").asString());
            assertEquals("tech-preview", claims.get("level").asString());
            // The script gives a sub claim too: the nonce that the handler sets in sub wins.
            assertEquals("nonce-" + user, claims.get("sub").asString());
            assertEquals("gateway", claims.get("iss").asString());
            assertEquals("peer", claims.get("aud").asString());
            assertEquals(claims.get("iat").asLong(), claims.get("nbf").asLong());
            assertEquals(60, claims.get("exp").asLong() - claims.get("iat").asLong());
        }
    }

    @Test
    void failingScriptGivesAnAssertionError() throws Exception {
        final Response response = send(claims(null));

        assertEquals(302, response.getStatus().getCode());
        assertEquals("The request names no user", assertion(response).get("assertionError").asString());
    }

    @Test
    void jwtSignedWithAnotherKeyOrWithoutRefererFailsWithoutRedirect() {
        final Map<String, Object> noReferer = claims("alice");
        noReferer.remove("referer");

        assertThrows(IllegalStateException.class, () -> routes.get(
                "/assertion/techpreview?jwt=" + techPreviewRequest(TECH_PREVIEW_ENCRYPTION_KEY, claims("alice")))
                .getOrThrow());
        assertThrows(IllegalStateException.class, () -> send(noReferer));
        assertThrows(IllegalStateException.class, () -> routes.get("/assertion/techpreview").getOrThrow());
    }

    @Test
    void signatureWithoutEncryptionIsRefused() {
        final HeapImpl heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(
                new DropwizardMeterRegistry(newClock(Clock.systemUTC()))));
        heap.put("Clock", Clock.systemUTC());

        final Object plugin = object(
                field("name", "plugin"), field("type", ScriptableIdentityAssertionPluginTechPreview.class.getName()),
                field("config", object(field("type", "application/x-groovy"), field("source", "null"))));
        final Object handler = object(
                field("name", "handler"), field("type", HANDLER),
                field("config", object(field("identityAssertionPlugin", "plugin"), field("selfIdentifier", "gateway"),
                                       field("peerIdentifier", "peer"),
                                       field("signature", object(field("secretId", "techpreview.signing"))))));

        final HeapException e = assertThrows(HeapException.class,
                                             () -> heap.init(json(object(field("heap", array(plugin, handler))))));
        assertTrue(messages(e).contains("Signing and encryption configuration is required."), messages(e));
    }

    private static String messages(final Throwable e) {
        return e == null ? "" : e.getMessage() + " / " + messages(e.getCause());
    }

    private Response send(final Map<String, Object> claims) throws Exception {
        return routes.get("/assertion/techpreview?jwt=" + techPreviewRequest(TECH_PREVIEW_SIGNING_KEY, claims))
                     .getOrThrow();
    }

    private static JwtClaimsSet assertion(final Response response) {
        return techPreviewAssertion(TECH_PREVIEW_SIGNING_KEY, TECH_PREVIEW_ENCRYPTION_KEY, locationJwt(response));
    }

    private static Map<String, Object> claims(final String user) {
        final Map<String, Object> claims = new HashMap<>(Map.of(
                "iss", "peer", "aud", "gateway", "exp", System.currentTimeMillis() / 1000 + 60,
                "sub", "nonce-" + user, "referer", "https://peer.example.com/back"));
        if (user != null) {
            claims.put("user", user);
        }
        return claims;
    }
}
