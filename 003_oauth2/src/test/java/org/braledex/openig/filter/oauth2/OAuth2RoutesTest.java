package org.braledex.openig.filter.oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.json;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import io.vertx.rxjava3.core.Vertx;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.util.Json;
import org.braledex.http.vertx.client.VertxHttpClientProvider;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.config.env.DefaultEnvironment;
import org.braledex.openig.filter.oauth2.client.IssuerRepository;
import org.braledex.openig.handler.router.RouterHandler;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.standin.oauth2.AuthorizationServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth 2.0 jobs, each through a route of a router in a gateway heap built as the program builds it, against
 * the authorization server stand-in on a free 127.0.0.1 port.
 */
@Timeout(60)
class OAuth2RoutesTest {

    private static final String PASSWORD = "changeit";
    private static final String CONFIG = """
            { "handler": { "type": "Router", "config": { "directory": "%s" } },
              "heap": [
                { "name": "AsCredentials", "type": "SystemAndEnvSecretStore", "config": { "format": "PLAIN" } },
                { "name": "AsJwks", "type": "JwkSetSecretStore", "config": { "jwksUrl": "%s/jwks" } },
                { "name": "IntrospectionHandler", "type": "Chain", "config": {
                    "handler": "BraleDexClientHandler", "filters": [ { "type": "HttpBasicAuthenticationClientFilter",
                      "config": { "username": "gateway", "passwordSecretId": "as.gateway.secret",
                                  "secretsProvider": "AsCredentials" } } ] } },
                { "name": "Introspection", "type": "TokenIntrospectionAccessTokenResolver",
                  "config": { "endpoint": "%s/introspect", "providerHandler": "IntrospectionHandler" } } ] }
            """;
    private static final String RESOURCE_SERVER = """
            { "condition": "${request.uri.path == '%s'}",
              "handler": { "type": "Chain", "config": {
                "filters": [ %s { "type": "OAuth2ResourceServerFilter", "config": %s } ],
                "handler": { "type": "StaticResponseHandler",
                             "config": { "status": 200, "entity": "${contexts.oauth2.accessToken.info.sub}" } } } } }
            """;

    @TempDir
    static Path dir;
    private static AuthorizationServer as;
    private static int tlsPort;
    private static KeyStore serverKeys;
    private static KeyStore clientKeys;
    private static Vertx vertx;
    private static HeapImpl heap;
    private static RouterHandler router;

    @BeforeAll
    static void start() throws Exception {
        serverKeys = keyStore("server", "CN=localhost", "SAN=ip:127.0.0.1");
        clientKeys = keyStore("client", "CN=client", null);
        as = new AuthorizationServer(0, List.of("gateway:gwsecret", "app:appsecret", "short:shortsecret:2"));
        tlsPort = as.withTls(0, serverKeys, PASSWORD.toCharArray());
        System.setProperty("as.gateway.secret", "gwsecret");
        System.setProperty("as.short.secret", "shortsecret");
        System.setProperty("assertion.signing", "appsecret");

        final String introspect = "{ \"requireHttps\": false, \"accessTokenResolver\": \"Introspection\","
                + " \"scopes\": [ \"read\" ] }";
        route("introspect", RESOURCE_SERVER.formatted("/rs/introspect", "", introspect));
        route("stateless", RESOURCE_SERVER.formatted("/rs/stateless", "", """
                { "requireHttps": false, "scopes": [ "read" ], "accessTokenResolver": {
                    "type": "StatelessAccessTokenResolver",
                    "config": { "issuer": "%s", "secretsProvider": "AsJwks", "verificationSecretId": "as.signing" } } }
                """.formatted(as.getIssuer())));
        route("https", RESOURCE_SERVER.formatted("/rs/https", "",
                                                 "{ \"accessTokenResolver\": \"Introspection\", \"scopes\": [] }"));
        route("cnf", RESOURCE_SERVER.formatted("/rs/cnf", """
                { "type": "CertificateThumbprintFilter",
                  "config": { "certificate": "${contexts.client.certificates[0]}" } },""", """
                { "scopes": [ "read" ], "accessTokenResolver": {
                    "type": "ConfirmationKeyVerifierAccessTokenResolver", "config": { "delegate": "Introspection" } } }
                """));
        route("cc", """
                { "condition": "${request.uri.path == '/cc'}",
                  "handler": { "type": "Chain", "config": {
                    "filters": [
                      { "type": "ClientCredentialsOAuth2ClientFilter", "config": {
                          "tokenEndpoint": "%s/token", "scopes": [ "read" ],
                          "endpointHandler": { "type": "Chain", "config": { "handler": "BraleDexClientHandler",
                            "filters": [ { "type": "HttpBasicAuthenticationClientFilter", "config": {
                              "username": "short", "passwordSecretId": "as.short.secret",
                              "secretsProvider": "AsCredentials" } } ] } } } },
                      { "type": "OAuth2ResourceServerFilter", "config": %s } ],
                    "handler": { "type": "StaticResponseHandler", "config": {
                      "status": 200, "entity": "${request.headers['Authorization'][0]}" } } } } }
                """.formatted(as.getIssuer(), introspect));
        route("grantswap", """
                { "condition": "${request.uri.path == '/token'}",
                  "heap": [ { "name": "AssertionKeys", "type": "SystemAndEnvSecretStore", "config": { "mappings": [ {
                    "secretId": "assertion.signing", "format": { "type": "SecretKeyPropertyFormat",
                      "config": { "format": "PLAIN", "algorithm": "HmacSHA256" } } } ] } } ],
                  "handler": { "type": "Chain", "config": {
                    "filters": [ { "type": "GrantSwapJwtAssertionOAuth2ClientFilter", "config": {
                      "clientId": "app", "scopes": [ "read" ],
                      "assertion": { "issuer": "app", "audience": "%1$s/token",
                                     "subject": "${request.headers['X-User'][0]}", "expiryTime": "1 minute" },
                      "secretsProvider": "AssertionKeys",
                      "signature": { "secretId": "assertion.signing", "algorithm": "HS256" } } } ],
                    "handler": { "type": "ClientHandler", "baseURI": "%1$s" } } } }
                """.formatted(as.getIssuer()));
        route("idtoken", """
                { "condition": "${request.uri.path == '/idtoken'}",
                  "handler": { "type": "Chain", "config": {
                    "filters": [ { "type": "IdTokenValidationFilter", "config": {
                      "idToken": "${request.headers['X-Id-Token'][0]}", "audience": "app", "issuer": "%s",
                      "verificationSecretId": "as.signing", "secretsProvider": "AsJwks" } } ],
                    "handler": { "type": "StaticResponseHandler",
                                 "config": { "status": 200, "entity": "${contexts.jwtValidation.info.sub}" } } } } }
                """.formatted(as.getIssuer()));

        vertx = Vertx.vertx();
        heap = gatewayHeap();
        final JsonValue config = json(Json.readJson(CONFIG.formatted(dir, as.getIssuer(), as.getIssuer())
                                                          .getBytes(UTF_8)));
        heap.init(config);
        router = heap.resolve(config.get("handler"), RouterHandler.class);
    }

    @AfterAll
    static void stop() {
        heap.destroy();
        vertx.close().blockingAwait(10, TimeUnit.SECONDS);
        as.stop();
        List.of("as.gateway.secret", "as.short.secret", "assertion.signing").forEach(System::clearProperty);
    }

    @Test
    void introspectedTokenIsAcceptedOnlyWithTheRequiredScope() throws Exception {
        assertEquals("app", body(send("/rs/introspect", bearer(token("app:appsecret", "read write")))));

        final Response noToken = send("/rs/introspect");
        assertEquals(401, noToken.getStatus().getCode());
        assertEquals("Bearer realm=\"OpenIG\"", noToken.getHeaders().getFirst("WWW-Authenticate"));

        final Response noScope = send("/rs/introspect", bearer(token("app:appsecret", "write")));
        assertEquals(403, noScope.getStatus().getCode());
        assertTrue(noScope.getHeaders().getFirst("WWW-Authenticate").contains("error=\"insufficient_scope\""));
    }

    @Test
    void statelessTokenIsVerifiedWithTheJwkSet() throws Exception {
        final String token = token("app:appsecret", "read");
        assertEquals("app", body(send("/rs/stateless", bearer(token))));

        final Response forged = send("/rs/stateless", bearer(token.substring(0, token.length() - 4) + "AAAA"));
        assertEquals(401, forged.getStatus().getCode());
        assertTrue(forged.getHeaders().getFirst("WWW-Authenticate").contains("error=\"invalid_token\""));
    }

    @Test
    void cachedTokenIsStillAcceptedOnceTheServerIsGone() throws Exception {
        final AuthorizationServer other = new AuthorizationServer(0, List.of("gateway:gwsecret", "app:appsecret"));
        route("cache", RESOURCE_SERVER.formatted("/rs/cache", "", """
                { "requireHttps": false, "scopes": [], "cache": { "enabled": true, "maxTimeout": "1 minute" },
                  "accessTokenResolver": { "type": "TokenIntrospectionAccessTokenResolver", "config": {
                    "endpoint": "%1$s/introspect", "providerHandler": "IntrospectionHandler" } } }
                """.formatted(other.getIssuer())));
        route("nocache", RESOURCE_SERVER.formatted("/rs/nocache", "", """
                { "requireHttps": false, "scopes": [],
                  "accessTokenResolver": { "type": "TokenIntrospectionAccessTokenResolver", "config": {
                    "endpoint": "%1$s/introspect", "providerHandler": "IntrospectionHandler" } } }
                """.formatted(other.getIssuer())));
        router.scan();
        final String token = token(other, "app:appsecret", "read");
        assertEquals(200, send("/rs/cache", bearer(token)).getStatus().getCode());

        other.stop();

        assertEquals(200, send("/rs/cache", bearer(token)).getStatus().getCode());
        assertThrows(RuntimeException.class, () -> send("/rs/nocache", bearer(token)));
    }

    @Test
    void requireHttpsLetsOnlyHttpsRequestsThrough() throws Exception {
        final String token = token("app:appsecret", "read");
        assertEquals(403, send("/rs/https", bearer(token)).getStatus().getCode());
        assertEquals(200, send(context("https", null), "/rs/https", bearer(token)).getStatus().getCode());
    }

    @Test
    void boundTokenIsAcceptedOnlyWithItsClientCertificate() throws Exception {
        final Map<String, Object> answer = tokenRequest(mutualTls(), "https://127.0.0.1:" + tlsPort + "/token",
                                                        "app:appsecret", "grant_type=client_credentials&scope=read");
        final String token = (String) answer.get("access_token");
        final Certificate clientCertificate = clientKeys.getCertificate("client");
        final Certificate otherCertificate = serverKeys.getCertificate("server");

        assertEquals(200, send(context("https", clientCertificate), "/rs/cnf", bearer(token)).getStatus().getCode());
        assertEquals(401, send(context("https", otherCertificate), "/rs/cnf", bearer(token)).getStatus().getCode());
        assertEquals(403, send(context("https", null), "/rs/cnf", bearer(token)).getStatus().getCode());
    }

    @Test
    void clientCredentialsTokenReachesTheUpstreamAndIsRenewedOnceExpired() throws Exception {
        final String first = body(send("/cc"));
        assertTrue(first.startsWith("Bearer "));
        assertEquals(first, body(send("/cc")));

        Thread.sleep(2200);

        final String renewed = body(send("/cc"));
        assertTrue(renewed.startsWith("Bearer "));
        assertNotEquals(first, renewed);
    }

    @Test
    void grantSwapPostsAJwtBearerGrantForTheSubject() throws Exception {
        final Request post = request("/token", "X-User", "alice").setMethod("POST");
        final Response response = router.handle(context("http", null), post).getOrThrow();
        assertEquals(200, response.getStatus().getCode());
        final String token = new JsonValue(response.getEntity().getJsonAsync().getOrThrow())
                .get("access_token").asString();
        assertEquals("alice", introspect(token).get("sub"));

        final Response get = send("/token", "X-User", "alice");
        assertEquals(400, get.getStatus().getCode());
        assertEquals("invalid_request",
                     new JsonValue(get.getEntity().getJsonAsync().getOrThrow()).get("error").asString());
    }

    @Test
    void idTokenIsAcceptedOnlyForItsAudience() throws Exception {
        assertEquals("app", body(send("/idtoken", "X-Id-Token", idToken("app:appsecret"))));
        assertEquals(403, send("/idtoken", "X-Id-Token", idToken("gateway:gwsecret")).getStatus().getCode());
        assertEquals(403, send("/idtoken").getStatus().getCode());
    }

    @Test
    void issuerRepositoryIsDeclaredByDefaultAndCanBeDeclaredAgain() throws Exception {
        final IssuerRepository repository = heap.get("IssuerRepository", IssuerRepository.class);
        assertNotNull(repository);
        assertSame(repository, heap.get("IssuerRepository", IssuerRepository.class));

        final HeapImpl other = gatewayHeap();
        try {
            other.init(json(Json.readJson(
                    "{ \"heap\": [ { \"name\": \"IssuerRepository\", \"type\": \"IssuerRepository\" } ] }"
                            .getBytes(UTF_8))));
            assertNotNull(other.get("IssuerRepository", IssuerRepository.class));
        } finally {
            other.destroy();
        }
    }

    private static HeapImpl gatewayHeap() {
        final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        final HeapImpl gateway = new HeapImpl(Name.of("gateway"), StartupMetrics.startupMetricsBootstrap(registry));
        gateway.put("Environment", new DefaultEnvironment(dir.toFile(), dir.toFile()));
        gateway.put("MeterRegistry", registry);
        gateway.put("Clock", Clock.systemUTC());
        gateway.put("Ticker", new IgTicker());
        gateway.put("ClientHandlerProvider", new VertxHttpClientProvider(vertx, false));
        return gateway;
    }

    private static void route(final String name, final String json) throws IOException {
        Files.writeString(dir.resolve(name + ".json"), json);
    }

    private static Response send(final String path, final String... header) throws Exception {
        return send(context("http", null), path, header);
    }

    private static Response send(final Context context, final String path, final String... header) throws Exception {
        return router.handle(context, request(path, header)).getOrThrow();
    }

    private static Request request(final String path, final String... header) throws Exception {
        final Request request = new Request().setMethod("GET").setUri("http://127.0.0.1" + path);
        for (int i = 0; i < header.length; i += 2) {
            request.getHeaders().put(header[i], header[i + 1]);
        }
        return request;
    }

    /** The contexts the server gives a request: client (with its certificate), attributes, router. */
    private static Context context(final String scheme, final Certificate certificate) {
        final ClientContext client = ClientContext.buildExternalClientContext(new RootContext())
                                                  .certificates(certificate == null ? new Certificate[0]
                                                                        : new Certificate[] {certificate})
                                                  .build();
        return UriRouterContext.uriRouterContext(new AttributesContext(client))
                               .originalUri(URI.create(scheme + "://127.0.0.1/"))
                               .build();
    }

    private static String body(final Response response) throws Exception {
        assertEquals(200, response.getStatus().getCode());
        return response.getEntity().getStringAsync().getOrThrow();
    }

    private static String[] bearer(final String token) {
        return new String[] {"Authorization", "Bearer " + token};
    }

    private static String token(final String client, final String scope) throws Exception {
        return token(as, client, scope);
    }

    private static String token(final AuthorizationServer server, final String client, final String scope)
            throws Exception {
        return (String) tokenRequest(HttpClient.newHttpClient(), server.getIssuer() + "/token", client,
                                     "grant_type=client_credentials&scope=" + scope.replace(' ', '+'))
                .get("access_token");
    }

    private static String idToken(final String client) throws Exception {
        return (String) tokenRequest(HttpClient.newHttpClient(), as.getIssuer() + "/token", client,
                                     "grant_type=client_credentials&scope=openid").get("id_token");
    }

    private static Map<String, Object> introspect(final String token) throws Exception {
        return tokenRequest(HttpClient.newHttpClient(), as.getIssuer() + "/introspect", "gateway:gwsecret",
                            "token=" + token);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> tokenRequest(final HttpClient client, final String endpoint,
                                                   final String credentials, final String form) throws Exception {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(endpoint))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        return (Map<String, Object>) Json.readJson(client.send(request, HttpResponse.BodyHandlers.ofByteArray())
                                                         .body());
    }

    /** A client presenting the client certificate and trusting the server's. */
    private static HttpClient mutualTls() throws Exception {
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(clientKeys, PASSWORD.toCharArray());
        final KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", serverKeys.getCertificate("server"));
        final TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        final SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return HttpClient.newBuilder().sslContext(ssl).build();
    }

    /** A PKCS#12 key store with a new self-signed key pair, made by the JDK's keytool. */
    private static KeyStore keyStore(final String alias, final String dname, final String extension)
            throws Exception {
        final Path file = dir.resolve(alias + ".p12");
        final List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", alias, "-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD));
        if (extension != null) {
            command.addAll(List.of("-ext", extension));
        }
        final Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        assertEquals(0, keytool.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        return keyStore;
    }
}
