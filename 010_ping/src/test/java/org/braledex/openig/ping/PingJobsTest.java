package org.braledex.openig.ping;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.sun.net.httpserver.HttpServer;

import org.braledex.openig.launcher.GatewayProcess;
import org.braledex.standin.ping.PingOneServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PingOne jobs as the program runs them: {@link Main} in its own process over an instance holding a sideband
 * route and a Protect route, the PingOne stand-in and an upstream server in this process, all on 127.0.0.1.
 */
class PingJobsTest {

    private static final String SIDEBAND_ROUTE = """
            {"condition": "${request.uri.path.startsWith('/api/')}",
             "heap": [
               {"name": "SysEnv", "type": "SystemAndEnvSecretStore", "config": {"format": "PLAIN"}},
               {"name": "SidebandKeyStore", "type": "KeyStoreSecretStore",
                "config": {"file": "&{ig.instance.dir}/sideband.p12", "storeType": "PKCS12",
                           "storePasswordSecretId": "keystore.pass", "secretsProvider": "SysEnv"}}],
             "handler": {"type": "Chain", "config": {
               "filters": [{"type": "PingOneApiAccessManagementFilter",
                            "config": {"gatewayServiceUri": "http://127.0.0.1:%d/gateway-svc/",
                                       "secretsProvider": "SidebandKeyStore",
                                       "gatewayCredentialSecretId": "sideband.token"}}],
               "handler": {"type": "ClientHandler", "baseURI": "http://127.0.0.1:%d"}}}}
            """;

    private static final String PROTECT_ROUTE = """
            {"condition": "${request.uri.path.startsWith('/protect/')}",
             "heap": [
               {"name": "Low", "type": "StaticResponseHandler",
                "config": {"status": 200, "entity": "LOW ${contexts.pingOneProtect.evaluationId}"}},
               {"name": "StepUp", "type": "Chain", "config": {
                 "filters": [{"type": "PingOneProtectFeedbackFilter", "config": {
                   "completionStatus": "${request.headers['X-OTP'][0] == '123456' ? 'SUCCESS' : 'FAILED'}",
                   "postSuccessSessionStateRiskLevel": "LOW"}}],
                 "handler": {"type": "StaticResponseHandler",
                             "config": {"status": 200, "entity": "MEDIUM ${contexts.pingOneProtect.evaluationId}"}}}},
               {"name": "High", "type": "StaticResponseHandler",
                "config": {"status": 403, "entity": "HIGH ${contexts.pingOneProtect.evaluationId}"}}],
             "handler": {"type": "Chain", "config": {
               "filters": [{"type": "PingOneProtectEvaluationFilter",
                            "config": {"evaluationEndpoint": "http://127.0.0.1:%d/v1/environments/e1/riskEvaluations",
                                       "userId": "${request.headers['X-User'][0]}",
                                       "nonEvaluatedUrls": "${request.uri.path.startsWith('/protect/static/')}"}}],
               "handler": {"type": "PingOneProtectThreatLevelRoutingHandler",
                           "config": {"levels": [{"level": "LOW", "handler": "Low"},
                                                 {"level": "MEDIUM", "handler": "StepUp"},
                                                 {"level": "HIGH", "handler": "High"}]}}}}}
            """;

    @TempDir
    static Path instance;

    private static final List<String> upstreamSeen = new CopyOnWriteArrayList<>();
    private static final ByteArrayOutputStream standInOutput = new ByteArrayOutputStream();
    private static PrintStream systemOut;
    private static HttpServer upstream;
    private static Process gateway;
    private static int port;

    @BeforeAll
    static void startAll() throws Exception {
        systemOut = System.out;
        System.setOut(new PrintStream(new TeeOutputStream(systemOut, standInOutput), true));
        final int pingPort = freePort();
        PingOneServer.main(new String[] {String.valueOf(pingPort), "tok-1"});
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            final String seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " X-Sideband="
                    + exchange.getRequestHeaders().getFirst("X-Sideband") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            upstreamSeen.add(seen);
            final byte[] page = ("upstream saw " + seen).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        upstream.start();

        port = freePort();
        writeKeyStore("tok-0");
        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"),
                          "{\"connectors\": [{\"port\": " + port + ", \"vertx\": {\"host\": \"127.0.0.1\"}}],"
                          + " \"gatewayUnits\": 1}");
        Files.writeString(routes.resolve("sideband.json"),
                          SIDEBAND_ROUTE.formatted(pingPort, upstream.getAddress().getPort()));
        Files.writeString(routes.resolve("protect.json"), PROTECT_ROUTE.formatted(pingPort));
        gateway = GatewayProcess.start(instance, List.of(), Map.of("KEYSTORE_PASS", "changeit"), 120,
                                       () -> send(client(), get("/")) != null);
    }

    @AfterAll
    static void stopAll() {
        gateway.destroyForcibly();
        upstream.stop(0);
        System.setOut(systemOut);
    }

    @Test
    void apiAccessManagementRetriesOnceAfterA401ThenForwardsAcceptedAndAnswersDenied() throws Exception {
        final HttpClient client = client();
        // The key store holds a stale token: one retry after the refresh, then a failure.
        assertEquals(500, send(client, get("/api/items")).statusCode());
        assertEquals(2, count("sideband: 401, CLIENT-TOKEN tok-0"));

        writeKeyStore("tok-1");
        HttpResponse<String> response = send(client, get("/api/items?page=2"));
        for (int i = 0; i < 40 && response.statusCode() != 200; i++) {
            Thread.sleep(250);
            response = send(client, get("/api/items?page=2"));
        }
        assertEquals("upstream saw GET /api/items?page=2 X-Sideband=accepted ", response.body());
        assertEquals("inspected", response.headers().firstValue("X-Sideband-Response").orElse(null));

        response = send(client, HttpRequest.newBuilder(uri("/api/items")).header("Content-Type", "application/json")
                                           .POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"a\\\"b\"}")).build());
        assertEquals("upstream saw POST /api/items X-Sideband=accepted {\"name\":\"a\\\"b\"}", response.body());

        final int reached = upstreamSeen.size();
        response = send(client, get("/api/private/keys"));
        assertEquals(403, response.statusCode());
        assertEquals("{\"error\":\"denied by the sideband policy\"}", response.body());
        assertEquals(reached, upstreamSeen.size());
    }

    @Test
    void protectEvaluationRoutesEachLevelReusesLowAndSkipsNonEvaluatedUrls() throws Exception {
        final HttpClient alice = client();
        final HttpResponse<String> low = send(alice, get("/protect/app", "alice"));
        assertEquals(200, low.statusCode());
        assertTrue(low.body().startsWith("LOW "), low.body());
        assertEquals(low.body(), send(alice, get("/protect/app", "alice")).body());
        assertEquals(low.body(), send(alice, get("/protect/static/logo.css", "alice")).body());
        assertEquals(1, count("riskEvaluations: user alice "));

        assertTrue(send(client(), get("/protect/app", "bob-medium")).body().startsWith("MEDIUM "));
        final HttpResponse<String> high = send(client(), get("/protect/app", "carol-high"));
        assertEquals(403, high.statusCode());
        assertTrue(high.body().startsWith("HIGH "), high.body());
        // Mistakes the filter checks: no stored evaluation for a non-evaluated URL, no user id.
        assertEquals(403, send(client(), get("/protect/static/logo.css", "dan")).statusCode());
        assertEquals(403, send(client(), get("/protect/app")).statusCode());
    }

    @Test
    void protectFeedbackAfterASuccessfulStepUpMakesTheSessionLow() throws Exception {
        final HttpClient erin = client();
        final String first = send(erin, get("/protect/app", "erin-medium")).body();
        final String second = send(erin, get("/protect/app", "erin-medium")).body();
        assertTrue(first.startsWith("MEDIUM ") && second.startsWith("MEDIUM ") && !first.equals(second), second);

        final String stepUp = send(erin, HttpRequest.newBuilder(uri("/protect/app")).header("X-User", "erin-medium")
                                                    .header("X-OTP", "123456").build()).body();
        assertEquals("LOW " + stepUp.substring("MEDIUM ".length()), send(erin, get("/protect/app", "erin-medium")).body());
        assertEquals(3, count("riskEvaluations: user erin-medium "));
    }

    private static void writeKeyStore(final String token) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        final KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("changeit".toCharArray());
        keyStore.setEntry("sideband.token", new KeyStore.SecretKeyEntry(
                SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec(token.toCharArray()))), password);
        try (OutputStream out = Files.newOutputStream(instance.resolve("sideband.p12"))) {
            keyStore.store(out, password.getPassword());
        }
    }

    private static long count(final String line) {
        return standInOutput.toString(UTF_8).lines().filter(l -> l.startsWith(line)).count();
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    private static URI uri(final String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private static HttpRequest get(final String path) {
        return HttpRequest.newBuilder(uri(path)).build();
    }

    private static HttpRequest get(final String path, final String user) {
        return HttpRequest.newBuilder(uri(path)).header("X-User", user).build();
    }

    private static HttpResponse<String> send(final HttpClient client, final HttpRequest request)
            throws IOException, InterruptedException {
        return client.send(request, HttpResponse.BodyHandlers.ofString());
    }

    /** Writes to two streams. */
    private static final class TeeOutputStream extends OutputStream {

        private final OutputStream first;
        private final OutputStream second;

        TeeOutputStream(final OutputStream first, final OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public synchronized void write(final int b) throws IOException {
            first.write(b);
            second.write(b);
        }
    }
}
