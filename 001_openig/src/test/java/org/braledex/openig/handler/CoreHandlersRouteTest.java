package org.braledex.openig.handler;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.openig.http.RoutesGateway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each core handler, its options and the decorations in routes of the gateway, on live requests. */
class CoreHandlersRouteTest {

    @TempDir
    static Path instance;
    private static RoutesGateway gateway;
    /** A forward proxy's stand-in: answers itself, with the absolute URI it was asked for. */
    private static HttpServer proxy;

    @BeforeAll
    static void startGateway() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            final byte[] page = ("proxied " + exchange.getRequestURI()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        Files.writeString(Files.createDirectories(instance.resolve("scripts/groovy")).resolve("teapot.groovy"),
                          "return new org.braledex.http.protocol.Response(org.braledex.http.protocol.Status"
                                  + ".valueOf(418, 'Teapot')).setEntity(request.method)");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
        try {
            gateway = new RoutesGateway(instance).start(
                    "static", route("/static", """
                            {"type": "StaticResponseHandler", "config": {"status": 201,
                             "headers": {"X-Path": ["${request.uri.path}"]},
                             "entity": ["Hello ", "${request.method}"]}},
                             "timer": true, "capture": "all\""""),
                    "static-no-status", route("/nostatus", """
                            {"type": "StaticResponseHandler", "config": {"entity": "no status"}}"""),
                    "script", route("/script", """
                            {"type": "ScriptableHandler", "config": {"type": "application/x-groovy",
                             "args": {"hi": "Hi"},
                             "source": ["globals.n = (globals.n ?: 0) + 1",
                                        "new org.braledex.http.protocol.Response(org.braledex.http.protocol.Status.OK)",
                                        "    .setEntity(hi + ' ' + globals.n)"]}}"""),
                    "script-file", route("/teapot", """
                            {"type": "ScriptableHandler", "config": {"type": "application/x-groovy",
                             "file": "teapot.groovy"}}"""),
                    "proxy", route("/rp", """
                            "rp", "heap": [{"name": "rp", "type": "ReverseProxyHandler", "config": {
                             "soTimeout": "500 ms", "connectionTimeout": "1 second",
                             "connections": 4, "waitQueueSize": 16,
                             "retries": {"count": 2, "delay": "10 ms", "condition": "${response.status.code == 503}"},
                             "circuitBreaker": {"maxFailures": 0, "openDuration": "1 minute",
                                                "slidingCounter": {"size": 2}}},
                             "baseURI": "http://127.0.0.1:UPSTREAM", "timer": true}]"""),
                    "client", route("/client", "\"BraleDexClientHandler\", \"baseURI\": \"http://127.0.0.1:UPSTREAM\""),
                    "no-proxy", route("/direct", """
                            {"type": "ClientHandler", "config": {"proxyOptions": {"type": "NoProxyOptions"}}},
                             "baseURI": "http://127.0.0.1:UPSTREAM\""""),
                    "system-proxy", route("/system", """
                            {"type": "ClientHandler", "config": {"proxyOptions": {"type": "SystemProxyOptions"}}},
                             "baseURI": "http://127.0.0.1:UPSTREAM\""""),
                    "tokens", """
                            {"properties": {"cpath": "/tokens", "up": "http://127.0.0.1:UPSTREAM"},
                             "condition": "${request.uri.path == '&{cpath}'}", "baseURI": "&{up}", "handler": "p",
                             "heap": [{"name": "p", "type": "ReverseProxyHandler", "baseURI": "&{up}"}]}""",
                    "global", route("/global", """
                            {"type": "StaticResponseHandler", "config": {"status": 200}},
                             "globalDecorators": {"timer": true}, "capture": "response\""""),
                    "self-router", route("/self", "{\"type\": \"Router\"}"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @AfterAll
    static void stopGateway() {
        gateway.close();
        proxy.stop(0);
    }

    @Test
    void staticResponseHandlerAnswersItsEvaluatedResponseAndTheRouteIsTimed() throws Exception {
        final HttpResponse<String> response = gateway.get("/static/a");
        assertEquals(201, response.statusCode());
        assertEquals("Hello GET", response.body());
        assertEquals("/static/a", response.headers().firstValue("X-Path").orElseThrow());
        assertEquals(1, Timer.builder("timer.elapsed").tag("name", "gateway.static").register(gateway.registry)
                             .count());
        // Its route, missing the status, is not loaded
        assertEquals(404, gateway.get("/nostatus").statusCode());
    }

    @Test
    void scriptableHandlerRunsInlineAndFileScripts() throws Exception {
        assertEquals("Hi 1", gateway.get("/script").body());
        assertEquals("Hi 2", gateway.get("/script").body());
        final HttpResponse<String> teapot = gateway.get("/teapot");
        assertEquals(418, teapot.statusCode());
        assertEquals("GET", teapot.body());
    }

    @Test
    void reverseProxyHandlerRetriesThenTimesOutThenOpensItsCircuit() throws Exception {
        final int hits = gateway.upstreamHits.get();
        final HttpResponse<String> unavailable = gateway.get("/rp/status/503");
        assertEquals(503, unavailable.statusCode());
        assertTrue(unavailable.body().startsWith("GET /rp/status/503\n"), unavailable.body());
        assertEquals(hits + 3, gateway.upstreamHits.get());

        assertEquals(502, gateway.get("/rp/slow").statusCode());
        assertEquals(502, gateway.get("/rp/ok").statusCode());
        assertEquals(hits + 6, gateway.upstreamHits.get());
        assertEquals(3, Timer.builder("timer.elapsed").tag("name", "gateway.proxy.rp").register(gateway.registry)
                             .count());
    }

    @Test
    void defaultClientHandlerSendsTheTransactionId() throws Exception {
        final String echo = gateway.get("/client/a").body();
        assertTrue(echo.matches("(?s)GET /client/a\n.*x-braledex-transactionid: [-0-9a-f]{36}/0\n.*"), echo);
    }

    @Test
    void proxyOptionsSendDirectlyOrThroughTheSystemProxy() throws Exception {
        assertTrue(gateway.get("/direct/a").body().startsWith("GET /direct/a\n"));
        assertEquals("proxied http://127.0.0.1:" + gateway.upstreamPort() + "/system/b",
                     gateway.get("/system/b").body());
    }

    @Test
    void propertyTokensApplyToTheConditionAndTheDecorationsOfTheRoute() throws Exception {
        assertTrue(gateway.get("/tokens").body().startsWith("GET /tokens\n"));
    }

    @Test
    void globalDecoratorsDecorateTheRouteHandlerOnce() throws Exception {
        assertEquals(200, gateway.get("/global").statusCode());
        assertEquals(1, gateway.registry.getMeters().stream()
                                        .filter(meter -> meter.getId().toString()
                                                              .startsWith("timer.elapsed{name=gateway.global"))
                                        .count());
    }

    @Test
    void aRouteWhoseRouterReadsItsOwnDirectoryIsRefused() throws Exception {
        assertEquals(404, gateway.get("/self").statusCode());
        assertEquals(200, gateway.get("/global").statusCode());
    }

    private static String route(final String prefix, final String handler) {
        return "{\"condition\": \"${request.uri.path.startsWith('" + prefix + "')}\", \"handler\": " + handler + "}";
    }
}
