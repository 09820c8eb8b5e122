package org.braledex.openig.assertion.plugin.kerberos;

import static org.braledex.openig.assertion.AssertionPeer.assertion;
import static org.braledex.openig.assertion.AssertionPeer.identityRequest;
import static org.braledex.openig.assertion.AssertionRoutes.ASSERTION_KEY;
import static org.braledex.openig.assertion.AssertionRoutes.locationJwt;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Response;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openig.assertion.AssertionRoutes;
import org.braledex.openig.assertion.IdentityAssertionClaims;
import org.braledex.openig.assertion.plugin.IdentityAssertionPluginException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KerberosIdentityAssertionPlugin with KeytabServiceLogin and UsernamePasswordServiceLogin, through the routes
 * assertion-kerberos-keytab.json and assertion-kerberos-password.json, against a Kerby KDC on 127.0.0.1; then the
 * rules on the Authorization header, the token and the realm.
 */
class KerberosIdentityAssertionPluginTest {

    private static AssertionRoutes routes;

    @BeforeAll
    static void setUp(@TempDir final Path directory) throws Exception {
        final TestKdc kdc = TestKdc.shared();
        System.setProperty("kdc.dir", kdc.keytab().getParent());
        System.setProperty("kerberos.service.password", TestKdc.SERVICE_PASSWORD);
        routes = new AssertionRoutes(directory, "assertion-kerberos-keytab.json", "assertion-kerberos-password.json");
    }

    @AfterAll
    static void tearDown() {
        routes.close();
    }

    @Test
    void requestWithoutNegotiateGetsTheNegotiateChallenge() throws Exception {
        for (final String[] headers : new String[][] {{}, {"Authorization", "Basic YWxpY2U6cHc="},
                {"Authorization", "Negotiate"},
                {"Authorization", "Negotiate " + Base64.getEncoder().encodeToString("NTLMSSP\0\1".getBytes())}}) {
            final Response response = send("/assertion/kerberos", headers);

            assertEquals(401, response.getStatus().getCode());
            assertEquals("Negotiate", response.getHeaders().getFirst("WWW-Authenticate"));
        }
    }

    @Test
    void spnegoTokenOfATrustedRealmGivesTheUserAndRealmWithEitherServiceLogin() throws Exception {
        assertUserAndRealm(send("/assertion/kerberos", negotiate("alice")), "alice");
        assertUserAndRealm(send("/assertion/kerberos-password", negotiate("bob")), "bob");
    }

    @Test
    void defectiveTokenGivesAnAssertionWithTheGssError() throws Exception {
        final Response response = send("/assertion/kerberos-password", "Authorization", "Negotiate aGVsbG8K");

        assertEquals(302, response.getStatus().getCode());
        assertTrue(assertion(ASSERTION_KEY, locationJwt(response)).get("error").asString()
                                                                   .contains("Defective token"));
    }

    private static void assertUserAndRealm(final Response response, final String user) {
        assertEquals(302, response.getStatus().getCode());
        final JwtClaimsSet claims = assertion(ASSERTION_KEY, locationJwt(response));
        assertEquals(user, claims.get("principal").asString());
        assertEquals(Map.of("realm", TestKdc.REALM), claims.get("identity").asMap());
    }

    private static String[] negotiate(final String user) throws Exception {
        return new String[] {"Authorization", "Negotiate " + TestKdc.token(user, TestKdc.USER_PASSWORD)};
    }

    private static Response send(final String path, final String... headers) throws Exception {
        final String jwt = identityRequest(ASSERTION_KEY, Map.of(
                "iss", "peer", "aud", "gateway", "exp", System.currentTimeMillis() / 1000 + 60,
                "nonce", "k", "redirect", "https://peer.example.com/back", "version", "v1"));
        return routes.get(path + "?jwt=" + jwt, headers).getOrThrow();
    }

    /** The rules on the Authorization header, the Negotiate token and the user's realm. */
    @Nested
    class Rules {

        @Test
        void onlyANegotiateAuthorizationGivesItsCredentials() {
            assertEquals(Optional.of("abc"), credentials("negotiate abc"));
            assertEquals(Optional.empty(), credentials("Basic abc"));
            assertEquals(Optional.empty(), KerberosIdentityAssertionPlugin.authorizationHeaderCredentials(new Headers()));
        }

        @Test
        void tokenMustBeBase64NonEmptyAndNotNtlm() {
            final Base64.Encoder base64 = Base64.getEncoder();
            assertArrayEquals(new byte[] {1, 2}, KerberosIdentityAssertionPlugin.decodeToken("AQI=").orElseThrow());
            assertArrayEquals("NTLM".getBytes(StandardCharsets.UTF_8),
                              KerberosIdentityAssertionPlugin.decodeToken(base64.encodeToString("NTLM".getBytes()))
                                                             .orElseThrow());
            assertEquals(Optional.empty(), KerberosIdentityAssertionPlugin.decodeToken(null));
            assertEquals(Optional.empty(), KerberosIdentityAssertionPlugin.decodeToken("!!"));
            assertEquals(Optional.empty(), KerberosIdentityAssertionPlugin.decodeToken(""));
            assertEquals(Optional.empty(), KerberosIdentityAssertionPlugin.decodeToken(
                    base64.encodeToString("NTLMSSP\0\3".getBytes(StandardCharsets.UTF_8))));
        }

        @Test
        void principalSplitsAtItsLastAtAndItsRealmMustBeTrustedIgnoringCase() throws Exception {
            final Set<String> trusted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            trusted.add("example.com");

            assertEquals(new IdentityAssertionClaims("alice", Map.of("realm", "EXAMPLE.COM")),
                         KerberosIdentityAssertionPlugin.validateRealmAndGenerateClaims("alice@EXAMPLE.COM", trusted));
            assertEquals(new IdentityAssertionClaims("bob@a", Map.of("realm", "OTHER")),
                         KerberosIdentityAssertionPlugin.validateRealmAndGenerateClaims("bob@a@OTHER", Set.of()));
            assertEquals("The user's realm 'OTHER.ORG' was not trusted", realmFailure("carol@OTHER.ORG", trusted));
            assertTrue(realmFailure("carol", trusted).startsWith("No realm part"));
            assertTrue(realmFailure("carol@ ", trusted).endsWith("had an empty realm part"));
            assertTrue(realmFailure("", trusted).endsWith("was null or empty"));
        }

        private String realmFailure(final String principal, final Set<String> trusted) {
            return assertThrows(IdentityAssertionPluginException.class,
                () -> KerberosIdentityAssertionPlugin.validateRealmAndGenerateClaims(principal, trusted)).getMessage();
        }

        private Optional<String> credentials(final String authorization) {
            final Headers headers = new Headers();
            headers.put("Authorization", authorization);
            return KerberosIdentityAssertionPlugin.authorizationHeaderCredentials(headers);
        }
    }
}
