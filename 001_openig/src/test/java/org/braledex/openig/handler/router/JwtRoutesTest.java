package org.braledex.openig.handler.router;

import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JWT components as routes of a router join them: keys given as PEM and base64 system properties, JWTs built,
 * validated, published as a JWK set and verified from it, and JWT sessions kept in cookies.
 */
class JwtRoutesTest {

    private static final String KEYS = "test.jwt.";
    private static final String FAILURE = """
            {"type": "StaticResponseHandler",
             "config": {"status": 401, "entity": "${contexts.jwtValidationError.violations[0].description()}"}}""";
    private static final String CLAIMS = """
            {"type": "StaticResponseHandler",
             "config": {"status": 200, "entity": "${contexts.jwtValidation.info.sub}"}}""";
    private static final String COUNTER = """
            {"type": "ScriptableHandler", "config": {"type": "application/x-groovy", "source": [
              "def session = contexts.session.session",
              "if (request.queryParams['user']) { session.user = request.queryParams['user'][0] }",
              "session.count = (session.count ?: 0) + 1",
              "def response = new org.braledex.http.protocol.Response(org.braledex.http.protocol.Status.OK)",
              "response.entity = session.user + ' ' + session.count",
              "return response"]}}""";

    @TempDir
    static Path routes;
    private static HeapImpl heap;
    private static RouterHandler router;

    @BeforeAll
    static void startRouter() throws Exception {
        final KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        System.setProperty(KEYS + "rsa", pem(rsa.generateKeyPair()));
        System.setProperty(KEYS + "other", pem(rsa.generateKeyPair()));
        System.setProperty(KEYS + "aes", Base64.getEncoder().encodeToString(new byte[32]));
        final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        heap = new HeapImpl(Name.of("gateway"), StartupMetrics.startupMetricsBootstrap(registry));
        heap.put("MeterRegistry", registry);
        heap.put("Clock", Clock.systemUTC());
        heap.init(parse("""
                {"heap":
                [{"name": "PEM", "type": "PemPropertyFormat"},
                 {"name": "AES", "type": "SecretKeyPropertyFormat", "config": {"format": "BASE64", "algorithm": "AES"}},
                 {"name": "Keys", "type": "SystemAndEnvSecretStore", "config": {"mappings": [
                   {"secretId": "test.jwt.rsa", "format": "PEM"}, {"secretId": "test.jwt.other", "format": "PEM"},
                   {"secretId": "test.jwt.aes", "format": "AES"}]}}]}"""));
        router = new RouterHandler(heap, routes.toFile(), registry);
        heap.put("Gateway", router);
    }

    @AfterAll
    static void stopRouter() {
        router.stop();
        heap.destroy();
        List.of("rsa", "other", "aes").forEach(key -> System.clearProperty(KEYS + key));
    }

    @Test
    void builtJwtsPassTheValidationRoutesAndOthersGoToTheFailureHandler() throws Exception {
        builder("signed", "\"signature\": {\"secretId\": \"test.jwt.rsa\"}");
        builder("other", "\"signature\": {\"secretId\": \"test.jwt.other\"}");
        builder("encrypted", "\"encryption\": {\"algorithm\": \"dir\", \"method\": \"A256GCM\", "
                + "\"secretId\": \"test.jwt.aes\"}");
        builder("nested", "\"signature\": {\"algorithm\": \"RS256\", \"secretId\": \"test.jwt.rsa\", \"encryption\": "
                + "{\"algorithm\": \"RSA-OAEP-256\", \"method\": \"A128CBC-HS256\", \"secretId\": \"test.jwt.rsa\"}}");
        validator("signed", "\"verificationSecretId\": \"test.jwt.rsa\"");
        validator("encrypted", "\"decryptionSecretId\": \"test.jwt.aes\"");
        validator("nested", "\"verificationSecretId\": \"test.jwt.rsa\", \"decryptionSecretId\": \"test.jwt.rsa\"");
        final long now = System.currentTimeMillis() / 1000;

        assertEquals(3, jwt("signed", "alice", now + 60).split("\\.").length);
        assertEquals("alice", body(get("/validate/signed?jwt=" + jwt("signed", "alice", now + 60)), 200));
        assertEquals("bob", body(get("/validate/encrypted?jwt=" + jwt("encrypted", "bob", now + 60)), 200));
        assertEquals("carol", body(get("/validate/nested?jwt=" + jwt("nested", "carol", now + 60)), 200));

        assertEquals("Expected timestamp 'exp' to be after the given datetime",
                     body(get("/validate/signed?jwt=" + jwt("signed", "alice", now - 60)), 401));
        assertEquals("Expected JWT to have a valid signature",
                     body(get("/validate/signed?jwt=" + jwt("other", "alice", now + 60)), 401));
        assertEquals("Expected value for claim 'iss' to be equal to 'test'",
                     body(get("/validate/signed?jwt=" + jwt("signed", "alice&iss=evil", now + 60)), 401));
        assertEquals("No JWT found", body(get("/validate/signed"), 401));
    }

    @Test
    void jwkSetSecretStoreVerifiesWithThePublicKeysTheJwkSetHandlerServes() throws Exception {
        builder("signed", "\"signature\": {\"secretId\": \"test.jwt.rsa\"}");
        builder("other", "\"signature\": {\"secretId\": \"test.jwt.other\"}");
        route("jwks", "/jwks", """
                {"type": "JwkSetHandler", "config": {"secretsProvider": "Keys", "purposes": [
                  {"secretId": "test.jwt.rsa", "keyUsage": "verify"}, {"secretId": "test.jwt.aes", "keyUsage": "encrypt"}]}}""");
        route("down", "/down", "{\"type\": \"ScriptableHandler\", \"config\": {\"type\": \"application/x-groovy\", "
                + "\"source\": \"throw new IllegalStateException('connection refused')\"}}");
        for (final String path : List.of("jwks", "down")) {
            route("validate-" + path, "/validate/" + path, """
                    {"type": "Chain", "config": {"handler": %s, "filters": [{"type": "JwtValidationFilter", "config": {
                      "jwt": "${request.queryParams['jwt'][0]}", "failureHandler": %s, "verificationSecretId": "any",
                      "secretsProvider": {"type": "JwkSetSecretStore",
                                          "config": {"jwksUrl": "http://127.0.0.1/%s", "handler": "Gateway"}}}}]}}"""
                    .formatted(CLAIMS, FAILURE, path));
        }
        final long now = System.currentTimeMillis() / 1000;

        final List<Object> keys = parse(body(get("/jwks"), 200)).get("keys").asList();
        assertEquals(1, keys.size());
        assertEquals(List.of("RSA", "sig"), List.of(((Map<?, ?>) keys.get(0)).get("kty"),
                                                   ((Map<?, ?>) keys.get(0)).get("use")));
        assertFalse(((Map<?, ?>) keys.get(0)).containsKey("d"));
        assertEquals("dave", body(get("/validate/jwks?jwt=" + jwt("signed", "dave", now + 60)), 200));
        assertEquals("Expected JWT to have a valid signature",
                     body(get("/validate/jwks?jwt=" + jwt("other", "dave", now + 60)), 401));
        assertEquals("Expected JWT to have a valid signature",
                     body(get("/validate/down?jwt=" + jwt("signed", "dave", now + 60)), 401));
    }

    @Test
    void jwtSessionsKeepTheirValuesInAnEncryptedCookieAndRefuseATamperedOne() throws Exception {
        route("session-new", "/session/new", COUNTER, "{\"type\": \"JwtSession\", \"config\": {"
                + "\"authenticatedEncryptionSecretId\": \"test.jwt.aes\", \"secretsProvider\": \"Keys\"}}");
        route("session-old", "/session/old", COUNTER, "{\"type\": \"JwtSessionManager\", \"config\": {"
                + "\"authenticatedEncryptionSecretId\": \"test.jwt.aes\", \"secretsProvider\": \"Keys\", "
                + "\"cookie\": {\"name\": \"old-session\"}}}");

        for (final String path : List.of("/session/new", "/session/old")) {
            final Response first = get(path + "?user=alice");
            assertEquals("alice 1", body(first, 200));
            final String cookie = first.getHeaders().getFirst("Set-Cookie").split(";")[0];
            assertEquals(5, cookie.split("\\.").length);
            assertFalse(cookie.contains("alice"));

            assertEquals("alice 2", body(get(path, cookie), 200));
            final int middle = cookie.length() / 2;
            final String tampered = cookie.substring(0, middle) + (cookie.charAt(middle) == 'A' ? 'B' : 'A')
                    + cookie.substring(middle + 1);
            assertEquals("null 1", body(get(path, tampered), 200));
        }
    }

    @Test
    void routesWithAMistakeAreNotLoaded() throws Exception {
        route("mistake-builder", "/mistake/builder", "{\"type\": \"Chain\", \"config\": {\"handler\": " + CLAIMS
                + ", \"filters\": [{\"type\": \"JwtBuilderFilter\", \"config\": {\"template\": {\"sub\": \"x\"}}}]}}");
        route("mistake-template", "/mistake/template", "{\"type\": \"Chain\", \"config\": {\"handler\": " + CLAIMS
                + ", \"filters\": [{\"type\": \"JwtBuilderFilter\", \"config\": {\"template\": 42, "
                + "\"secretsProvider\": \"Keys\", \"signature\": {\"secretId\": \"test.jwt.rsa\"}}}]}}");
        route("mistake-timeout", "/mistake/timeout", COUNTER,
              "{\"type\": \"JwtSession\", \"config\": {\"sessionTimeout\": \"0 seconds\"}}");
        route("mistake-secret", "/mistake/secret", COUNTER,
              "{\"type\": \"JwtSessionManager\", \"config\": {\"encryptionSecretId\": \"test.jwt.rsa\", "
                      + "\"secretsProvider\": \"Keys\", \"sharedSecret\": \"c2hvcnQ=\"}}");
        route("mistake-session", "/mistake/session", COUNTER, "\"Keys\"");

        for (final String mistake : List.of("builder", "template", "timeout", "secret", "session")) {
            assertEquals(404, get("/mistake/" + mistake).getStatus().getCode(), mistake);
        }
    }

    private static void builder(final String name, final String factory) throws Exception {
        route("build-" + name, "/build/" + name, """
                {"type": "Chain", "config": {
                  "handler": {"type": "StaticResponseHandler", "config": {"status": 200,
                                                                          "entity": "${contexts.jwtBuilder.value}"}},
                  "filters": [{"type": "JwtBuilderFilter", "config": {"secretsProvider": "Keys", %s,
                    "template": {"sub": "${request.queryParams['sub'][0]}", "exp": "${request.queryParams['exp'][0] + 0}",
                                 "iss": "${empty request.queryParams['iss'] ? 'test' : request.queryParams['iss'][0]}"}}}]}}"""
                .formatted(factory));
    }

    private static void validator(final String name, final String secrets) throws Exception {
        route("validate-" + name, "/validate/" + name, """
                {"type": "Chain", "config": {"handler": %s, "filters": [{"type": "JwtValidationFilter", "config": {
                  "jwt": "${request.queryParams['jwt'][0]}", "secretsProvider": "Keys", %s, "failureHandler": %s,
                  "customizer": {"type": "ScriptableJwtValidatorCustomizer", "config": {
                    "type": "application/x-groovy", "args": {"issuer": "test"}, "source": [
                      "import org.braledex.openig.tools.jwt.validation.Constraints",
                      "builder.claim('exp', org.braledex.openig.util.JsonValues.instant(), Constraints.isInTheFuture())",
                      "builder.claims('iss', Constraints.isEqualTo(issuer))"]}}}}]}}""".formatted(CLAIMS, secrets,
                                                                                                FAILURE));
    }

    private static String jwt(final String builder, final String subject, final long expiry) throws Exception {
        return body(get("/build/" + builder + "?sub=" + subject + "&exp=" + expiry), 200);
    }

    private static void route(final String name, final String path, final String handler) throws Exception {
        route(name, path, handler, "null");
    }

    private static void route(final String name, final String path, final String handler, final String session)
            throws Exception {
        Files.writeString(routes.resolve(name + ".json"), "{\"condition\": \"${request.uri.path == '" + path
                + "'}\", \"session\": " + session + ", \"handler\": " + handler + "}");
        router.scan();
    }

    private static Response get(final String pathAndQuery, final String... cookie) throws Exception {
        final Request request = new Request().setMethod("GET").setUri("http://127.0.0.1:8085" + pathAndQuery);
        if (cookie.length > 0) {
            request.getHeaders().put("Cookie", cookie[0]);
        }
        return router.handle(new RootContext(), request).getOrThrow();
    }

    private static String body(final Response response, final int status) throws Exception {
        final String body = response.getEntity().getStringAsync().getOrThrow();
        assertEquals(status, response.getStatus().getCode(), body);
        return body;
    }

    private static JsonValue parse(final String json) throws Exception {
        return new JsonValue(new ObjectMapper().readValue(json, Object.class));
    }

    private static String pem(final KeyPair pair) {
        final Base64.Encoder encoder = Base64.getMimeEncoder();
        return "-----BEGIN PRIVATE KEY-----\n" + encoder.encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n-----BEGIN PUBLIC KEY-----\n"
                + encoder.encodeToString(pair.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
    }
}
