package org.braledex.openig.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import io.vertx.core.Future;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.UpgradeRejectedException;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketClient;

import org.braledex.openig.launcher.GatewayProcess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * WebSocket proxying through the program: the gateway started by {@link Main} over an instance whose route
 * {@code /ws} has a ReverseProxyHandler with {@code websocket} enabled and whose route {@code /plain} has it
 * disabled, both in front of a Vert.x echo server that refuses the upgrade on {@code /ws/refused}.
 */
class WebSocketProxyJobTest {

    @TempDir
    static Path instance;
    private static final Vertx vertx = Vertx.vertx();
    private static WebSocketClient client;
    private static Process gateway;
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        final HttpServer echo = vertx.createHttpServer()
                .webSocketHandshakeHandler(handshake -> {
                    if (handshake.path().endsWith("/refused")) {
                        handshake.reject(403);
                    } else {
                        handshake.accept();
                    }
                })
                .webSocketHandler(ws -> ws.textMessageHandler(ws::writeTextMessage)
                                          .binaryMessageHandler(ws::writeBinaryMessage))
                .requestHandler(request -> request.response().setStatusCode(426).end());
        final int echoPort = await(echo.listen(0, "127.0.0.1")).actualPort();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Path routes = Files.createDirectories(instance.resolve("config/routes"));
        Files.writeString(instance.resolve("config/admin.json"),
                          "{\"connectors\": [{\"port\": " + port + ", \"vertx\": {\"host\": \"127.0.0.1\"}}]}");
        for (String name : new String[] {"ws", "plain"}) {
            Files.writeString(routes.resolve(name + ".json"),
                              "{\"condition\": \"${request.uri.path.startsWith('/" + name + "')}\","
                              + " \"baseURI\": \"http://127.0.0.1:" + echoPort + "\","
                              + " \"handler\": {\"type\": \"ReverseProxyHandler\","
                              + " \"config\": {\"websocket\": {\"enabled\": " + name.equals("ws") + "}}}}");
        }
        client = vertx.createWebSocketClient();
        gateway = GatewayProcess.start(instance, List.of(), Map.of(), 120, () -> metrics() != null);
    }

    @AfterAll
    static void stop() {
        gateway.destroyForcibly();
        vertx.close();
    }

    @Test
    void framesGoBothWaysThroughTheTunnelAndShowInTheMetrics() throws Exception {
        final WebSocket ws = await(client.connect(port, "127.0.0.1", "/ws/echo"));
        final CompletableFuture<String> text = new CompletableFuture<>();
        final CompletableFuture<Buffer> binary = new CompletableFuture<>();
        final CompletableFuture<Short> closed = new CompletableFuture<>();
        ws.textMessageHandler(text::complete).binaryMessageHandler(binary::complete)
          .closeHandler(ignored -> closed.complete(ws.closeStatusCode()));

        ws.writeTextMessage("hello through the gateway");
        assertEquals("hello through the gateway", text.get(10, TimeUnit.SECONDS));
        ws.writeBinaryMessage(Buffer.buffer(new byte[] {0, 1, 2, 3}));
        assertEquals(Buffer.buffer(new byte[] {0, 1, 2, 3}), binary.get(10, TimeUnit.SECONDS));
        ws.close((short) 4000);
        assertEquals((short) 4000, closed.get(10, TimeUnit.SECONDS));

        String metrics = metrics();
        for (int i = 0; i < 40 && !metrics.contains("ws_proxy_tunnels_active 0.0"); i++) {
            Thread.sleep(250);
            metrics = metrics();
        }
        for (String line : new String[] {"ws_proxy_tunnels_created_total 1.0", "ws_proxy_tunnels_active 0.0",
                                         "ws_proxy_client_side_read_total{frame_type=\"TEXT\"} 1.0",
                                         "ws_proxy_client_side_read_total{frame_type=\"CLOSE\"} 1.0",
                                         "ws_proxy_application_side_write_total{frame_type=\"BINARY\"} 1.0",
                                         "ws_proxy_application_side_read_total{frame_type=\"TEXT\"} 1.0",
                                         "ws_proxy_client_side_write_total{frame_type=\"BINARY\"} 1.0"}) {
            assertTrue(metrics.contains(line), line + " in " + metrics);
        }
    }

    @Test
    void upgradeRefusedByTheBackendOrNotProxiedIsNotSwitched() throws Exception {
        assertEquals(502, rejection("/ws/refused"));
        assertEquals(426, rejection("/plain/echo"));
    }

    private static int rejection(final String path) throws Exception {
        try {
            await(client.connect(port, "127.0.0.1", path));
            throw new AssertionError(path + " was upgraded");
        } catch (ExecutionException e) {
            return ((UpgradeRejectedException) e.getCause()).getStatus();
        }
    }

    private static String metrics() throws IOException, InterruptedException {
        return HttpClient.newHttpClient()
                         .send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port
                                                                 + "/openig/prometheus/0.0.4")).build(),
                               HttpResponse.BodyHandlers.ofString())
                         .body();
    }

    private static <T> T await(final Future<T> future) throws Exception {
        return future.toCompletionStage().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }
}
