package org.braledex.openig.session.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.header.CookieHeader;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.json.jose.jwe.CompressionAlgorithm;
import org.braledex.json.jose.jwe.EncryptionMethod;
import org.braledex.openig.filter.SplitCookieFilter;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.secrets.keys.KeyUsage;
import org.braledex.services.context.RootContext;
import org.braledex.util.time.Duration;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The JWT session as its heaplet chains it: split cookies in front of the session filter. */
class JwtSessionManagerTest {

    private Handler handler;

    @BeforeEach
    void setUp() throws Exception {
        final SecretBuilder key = new SecretBuilder().secretKey(new SecretKeySpec(new byte[32], "AES"))
                                                     .stableId("key")
                                                     .expiresAt(Instant.MAX);
        final SecretReference<org.braledex.secrets.keys.DataEncryptionKey> encryptionKey = SecretReference.constant(
                key.keyUsages(Set.of(KeyUsage.ENCRYPT)).build(Purpose.DATA_ENCRYPTION));
        final SecretsProvider provider = new SecretsProvider(Clock.systemUTC());
        provider.useSpecificSecretForPurpose(Purpose.DATA_DECRYPTION,
                                             key.keyUsages(Set.of(KeyUsage.DECRYPT)).build(Purpose.DATA_DECRYPTION));
        final JwtSessionManager manager = new JwtSessionManager(
                CookieBuilder.builder("IG_JWT").path("/"), Clock.systemUTC(), Duration.duration("30 minutes"),
                false, Duration.ZERO,
                new AuthenticatedEncryptedJwtEncoder(encryptionKey, provider, Purpose.DATA_DECRYPTION,
                                                     EncryptionMethod.A256GCM, CompressionAlgorithm.NONE));
        // "/put?x" stores x as "big" and "alice" as "user", "/drop" removes "big", any path answers "user:big"
        handler = Handlers.chainOf((context, request) -> {
            final Session session = context.asContext(SessionContext.class).getSession();
            final String query = request.getUri().getRawQuery();
            if ("/put".equals(request.getUri().getPath())) {
                session.put("user", "alice");
                session.put("big", query);
            } else if ("/drop".equals(request.getUri().getPath())) {
                session.remove("big");
            }
            return Response.newResponsePromise(
                    new Response(Status.OK).setEntity(session.get("user") + ":" + session.get("big")));
        }, Filters.chainOf(new SplitCookieFilter("IG_JWT"), Filters.newAsyncSessionFilter(manager)));
    }

    @Test
    void shouldKeepValuesAcrossSplitCookiesAndExpireUnusedParts() throws Exception {
        final byte[] random = new byte[6000];
        new SecureRandom().nextBytes(random);
        final String big = Base64.getUrlEncoder().encodeToString(random);

        final List<Cookie> parts = SetCookieHeader.valueOf(send("/put?" + big, List.of())).getCookies();
        assertEquals(List.of("IG_JWT_1", "IG_JWT_2", "IG_JWT_3"), names(parts));

        final Response read = send("/read", parts);
        assertEquals("alice:" + big, read.getEntity().getStringAsync().getOrThrow());

        final Response dropped = send("/drop", parts);
        final List<Cookie> cookies = SetCookieHeader.valueOf(dropped).getCookies();
        assertEquals(List.of("IG_JWT", "IG_JWT_1", "IG_JWT_2", "IG_JWT_3"), names(cookies));
        assertTrue(cookies.subList(1, 4).stream().allMatch(cookie -> cookie.getExpires().getTime() == 0L));
        assertEquals("alice:null",
                     send("/read", cookies.subList(0, 1)).getEntity().getStringAsync().getOrThrow());
    }

    @Test
    void shouldRefuseATamperedCookie() throws Exception {
        final Cookie cookie = SetCookieHeader.valueOf(send("/put?x", List.of())).getCookies().get(0);
        final String[] jwe = cookie.getValue().split("\\.");
        jwe[3] = (jwe[3].charAt(0) == 'A' ? "B" : "A") + jwe[3].substring(1);
        cookie.setValue(String.join(".", jwe));

        final Response response = send("/read", List.of(cookie));
        assertEquals("null:null", response.getEntity().getStringAsync().getOrThrow());
        assertEquals(0L, SetCookieHeader.valueOf(response).getCookies().get(0).getExpires().getTime());
    }

    private Response send(final String uri, final List<Cookie> cookies) throws Exception {
        final Request request = new Request().setMethod("GET").setUri("http://localhost" + uri);
        if (!cookies.isEmpty()) {
            request.getHeaders().put(new CookieHeader(cookies));
        }
        return handler.handle(new RootContext(), request).getOrThrow();
    }

    private static List<String> names(final List<Cookie> cookies) {
        return cookies.stream().map(Cookie::getName).collect(Collectors.toList());
    }
}
