package org.braledex.openig.assertion.handler;

import static org.braledex.openig.assertion.AssertionPeer.assertion;
import static org.braledex.openig.assertion.AssertionPeer.identityRequest;
import static org.braledex.openig.assertion.AssertionRoutes.ASSERTION_KEY;
import static org.braledex.openig.assertion.AssertionRoutes.locationJwt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.braledex.http.protocol.Response;
import org.braledex.json.jose.exceptions.JwtRuntimeException;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.assertion.AssertionRoutes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IdentityAssertionHandler with ScriptableIdentityAssertionPlugin, through the route assertion-script.json. */
class IdentityAssertionHandlerTest {

    private AssertionRoutes routes;

    @BeforeEach
    void setUp(@TempDir final Path directory) throws Exception {
        routes = new AssertionRoutes(directory, "assertion-script.json");
    }

    @AfterEach
    void tearDown() {
        routes.close();
    }

    @Test
    void scriptClaimsComeBackInAnAssertionToTheRequestRedirect() throws Exception {
        for (final String user : new String[] {"alice", "bob"}) {
            final Response response = send(request(Map.of("user", user), "https://peer.example.com/back?s=1"));

            assertEquals(302, response.getStatus().getCode());
            assertTrue(response.getHeaders().getFirst("Location").startsWith("https://peer.example.com/back?s=1&jwt="));
            final JwtClaimsSet claims = assertion(ASSERTION_KEY, locationJwt(response));
            assertEquals(user, claims.get("principal").asString());
            assertEquals(Map.of("mail", user + "@example.com", "path", "/assertion/script"),
                         claims.get("identity").asMap());
            assertEquals("n-" + user, claims.get("nonce").asString());
            assertEquals("gateway", claims.get("iss").asString());
            assertEquals("peer", claims.get("aud").asString());
            assertEquals(60, claims.get("exp").asLong() - claims.get("iat").asLong());
        }
    }

    @Test
    void failingScriptGivesAnAssertionWithItsError() throws Exception {
        final Response response = send(request(Map.of(), "https://peer.example.com/back"));

        assertEquals(302, response.getStatus().getCode());
        final JwtClaimsSet claims = assertion(ASSERTION_KEY, locationJwt(response));
        assertEquals("The request names no user", claims.get("error").asString());
        assertFalse(claims.toJsonValue().isDefined("principal"));
    }

    @Test
    void invalidOrExpiredRequestJwtFailsWithItsViolationsAndNoRedirect() throws Exception {
        final Map<String, Object> expired = claims(Map.of("user", "alice"), "https://peer.example.com/back");
        expired.put("exp", System.currentTimeMillis() / 1000 - 10);
        final Map<String, Object> swapped = claims(Map.of("user", "alice"), "https://peer.example.com/back");
        swapped.put("iss", "gateway");
        swapped.put("aud", "peer");

        assertTrue(failure(identityRequest(ASSERTION_KEY, expired))
                           .contains("Expected timestamp 'exp' to be after the given datetime"));
        assertTrue(failure(identityRequest(ASSERTION_KEY, swapped))
                           .contains("Expected value for claim 'iss' to be equal to 'peer'"));
        assertThrows(JwtRuntimeException.class, () -> send("not-a-jwt"));
        assertThrows(IllegalStateException.class, () -> send(""));
    }

    private String failure(final String jwt) {
        return assertThrows(IllegalStateException.class, () -> send(jwt)).getMessage();
    }

    private Response send(final String jwt) throws Exception {
        return routes.get("/assertion/script?jwt=" + jwt).getOrThrow();
    }

    private static String request(final Map<String, Object> data, final String redirect) throws Exception {
        return identityRequest(ASSERTION_KEY, claims(data, redirect));
    }

    private static Map<String, Object> claims(final Map<String, Object> data, final String redirect) {
        return new HashMap<>(Map.of("iss", "peer", "aud", "gateway", "exp", System.currentTimeMillis() / 1000 + 60,
                                    "nonce", "n-" + data.getOrDefault("user", "none"), "redirect", redirect,
                                    "version", "v1", "data", data));
    }
}
