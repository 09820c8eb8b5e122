package org.braledex.openig.filter.oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import com.github.benmanes.caffeine.cache.Expiry;

import org.braledex.http.oauth2.AccessTokenException;
import org.braledex.http.oauth2.AccessTokenInfo;
import org.braledex.http.oauth2.ResourceAccess;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.ResponseException;
import org.braledex.json.JsonValue;
import org.braledex.json.jose.builders.JwtBuilderFactory;
import org.braledex.json.jose.jws.JwsAlgorithm;
import org.braledex.json.jose.jws.handlers.HmacSigningHandler;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.Test;

/** The rules the resource server jobs rest on: cache expiry, stateless token claims, required scopes. */
class AccessTokenRulesTest {

    private static final Instant NOW = Instant.parse("2030-01-01T10:00:00Z");
    private static final Clock CLOCK = Clock.fixed(NOW, ZoneOffset.UTC);
    private static final String ISSUER = "http://127.0.0.1:1";

    @Test
    void cachedTokenLivesUntilItExpiresCappedByTheMaximumOrTheDefaultWithoutExpiry() {
        final Expiry<String, AccessTokenInfo> capped = CaffeineCacheAccessTokenResolver.tokenExpiry(
                CLOCK, SECONDS.toNanos(60), Optional.of(MINUTES.toNanos(5)));
        final Expiry<String, AccessTokenInfo> uncapped =
                CaffeineCacheAccessTokenResolver.tokenExpiry(CLOCK, SECONDS.toNanos(60), Optional.empty());

        assertEquals(MINUTES.toNanos(5), capped.expireAfterCreate("t", expiringIn(Duration.ofMinutes(10)), 0));
        assertEquals(MINUTES.toNanos(10), uncapped.expireAfterCreate("t", expiringIn(Duration.ofMinutes(10)), 0));
        assertEquals(SECONDS.toNanos(60), uncapped.expireAfterCreate("t", info(json(object()), Long.MAX_VALUE), 0));
        assertEquals(0, capped.expireAfterCreate("t", expiringIn(Duration.ofSeconds(-1)), 0));
    }

    @Test
    void statelessTokenNeedsTheIssuerTheAccessTokenNameAndTimesThatHold() throws Exception {
        final AccessTokenInfo info = resolve(claims(Map.of()));
        assertEquals(Set.of("read", "write"), info.getScopes());
        assertEquals(NOW.plusSeconds(60).toEpochMilli(), info.getExpiresAt());
        assertEquals("alice", info.getInfo().get("sub"));

        assertRejected(claims(Map.of("iss", "http://127.0.0.1:2")));
        assertRejected(claims(Map.of("tokenName", "id_token")));
        assertRejected(claims(Map.of("exp", NOW.minusSeconds(1).getEpochSecond())));
        assertRejected(claims(Map.of("nbf", NOW.plusSeconds(30).getEpochSecond())));
    }

    @Test
    void requiredScopesAreEvaluatedForEachRequestAndAnUnresolvedOneFails() throws Exception {
        final HeapImpl heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(
                new DropwizardMeterRegistry(newClock(Clock.systemUTC()))));
        final ResourceAccess scopes = json(List.of("read", "${request.headers['X-Scope'][0]}"))
                .as(ResourceAccessConfigSupport.resourceAccess(heap));

        final Request request = new Request().setUri("http://127.0.0.1/");
        request.getHeaders().put("X-Scope", "write");
        assertEquals(Set.of("read", "write"), scopes.getRequiredScopes(new RootContext(), request).getOrThrow());

        assertThrows(ResponseException.class,
                     () -> scopes.getRequiredScopes(new RootContext(), new Request().setUri("http://127.0.0.1/"))
                                 .getOrThrow());
    }

    private static AccessTokenInfo expiringIn(final Duration duration) {
        return info(json(object()), NOW.plus(duration).toEpochMilli());
    }

    private static AccessTokenInfo info(final JsonValue json, final long expiresAt) {
        return new AccessTokenInfo(json, "t", Set.of(), expiresAt);
    }

    /** The claims of a valid token, some replaced. */
    private static Map<String, Object> claims(final Map<String, Object> replaced) {
        final Map<String, Object> claims = new HashMap<>(Map.of(
                "iss", ISSUER, "sub", "alice", "tokenName", "access_token", "scope", List.of("read", "write"),
                "iat", NOW.minusSeconds(10).getEpochSecond(), "nbf", NOW.minusSeconds(10).getEpochSecond(),
                "exp", NOW.plusSeconds(60).getEpochSecond()));
        claims.putAll(replaced);
        return claims;
    }

    /** Resolves a token of the claims, the reconstruction (signature check) being taken as passed. */
    private static AccessTokenInfo resolve(final Map<String, Object> claims) throws Exception {
        final var jwt = new JwtBuilderFactory().jws(new HmacSigningHandler("key".getBytes(UTF_8)))
                                               .headers().alg(JwsAlgorithm.HS256).done()
                                               .claims(new JwtClaimsSet(claims))
                                               .asJwt();
        return new StatelessAccessTokenResolver(ISSUER, token -> Promises.newResultPromise(jwt), CLOCK, Duration.ZERO)
                .resolve(new RootContext(), Request::new, "t")
                .getOrThrow();
    }

    private static void assertRejected(final Map<String, Object> claims) {
        final AccessTokenException e = assertThrows(AccessTokenException.class, () -> resolve(claims));
        assertTrue(e.getMessage().startsWith("The JWT cannot be validated"), e.getMessage());
    }
}
