package org.braledex.openig.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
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
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the gateway with {@link Main} in its own process over an instance directory holding two routes, sends it
 * requests on 127.0.0.1, and stops it with {@link Stop}.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LauncherTest {

    @TempDir
    static Path instance;

    private static HttpServer upstream;
    private static Process gateway;
    private static int port;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeAll
    static void startGateway() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            final byte[] page = ("upstream page " + exchange.getRequestURI().getPath()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        upstream.start();

        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"),
                          "{\"connectors\": [{\"port\": " + port + ", \"vertx\": {\"host\": \"127.0.0.1\"}}],"
                          + " \"gatewayUnits\": 1}");
        Files.writeString(routes.resolve("static.json"),
                          "{\"condition\": \"${request.uri.path == '/hello'}\","
                          + " \"handler\": {\"type\": \"StaticResponseHandler\","
                          + " \"config\": {\"status\": 200, \"entity\": \"Hello\"}}}");
        Files.writeString(routes.resolve("proxy.json"),
                          "{\"condition\": \"${request.uri.path.startsWith('/app')}\","
                          + " \"handler\": {\"type\": \"ReverseProxyHandler\","
                          + " \"baseURI\": \"http://127.0.0.1:" + upstream.getAddress().getPort() + "\"}}");

        gateway = GatewayProcess.start(instance, List.of(), Map.of(), 120, () -> get("/") != null);
    }

    @AfterAll
    static void stopAll() {
        gateway.destroyForcibly();
        upstream.stop(0);
    }

    @Test
    void staticRouteAnswersItsEntity() throws Exception {
        final HttpResponse<String> response = get("/hello");
        assertEquals(200, response.statusCode());
        assertEquals("Hello", response.body());
    }

    @Test
    void reverseProxyRouteReturnsTheUpstreamPage() throws Exception {
        final HttpResponse<String> response = get("/app/index.html");
        assertEquals(200, response.statusCode());
        assertEquals("upstream page /app/index.html", response.body());
    }

    @Test
    void pathNoRouteAcceptsGets404() throws Exception {
        assertEquals(404, get("/nowhere").statusCode());
    }

    @Test
    void prometheusEndpointListsTheRouteMetrics() throws Exception {
        get("/hello");
        final HttpResponse<String> response = get("/openig/prometheus/0.0.4");
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("# TYPE route_request_total counter"), response.body());
        assertTrue(response.body().lines().anyMatch(line -> line.startsWith("route_request_total{route=\"static\"} ")
                && !line.endsWith(" 0.0")), response.body());
        assertTrue(response.body().contains("route_request_total{route=\"proxy\"}"), response.body());
        assertTrue(response.body().contains("route_response_time_count{route=\"static\"}"), response.body());
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void stopEndsTheProcessAndRemovesThePidFile() throws Exception {
        final File pidFile = instance.resolve("tmp/ig.pid").toFile();
        assertTrue(pidFile.exists());
        assertEquals(String.valueOf(gateway.pid()), Files.readString(pidFile.toPath()));

        Stop.main(new String[] {instance.toString()});

        assertTrue(gateway.waitFor(10, TimeUnit.SECONDS));
        assertFalse(pidFile.exists());
    }

    private static HttpResponse<String> get(final String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
                           HttpResponse.BodyHandlers.ofString());
    }
}
