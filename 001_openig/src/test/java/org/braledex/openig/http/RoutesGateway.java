package org.braledex.openig.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;
import io.vertx.rxjava3.core.Vertx;

import org.braledex.http.vertx.client.VertxHttpClientProvider;
import org.braledex.http.vertx.server.ChfApplicationWebHandler;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.config.env.DefaultEnvironment;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.openig.session.cookie.CookieBasedSessionManager;
import org.braledex.openig.session.cookie.LocalSessionStore;
import org.braledex.openig.tools.notifications.ws.vertx.VertxWebSocketClientProvider;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.ProductInfo;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.openig.websocket.WebSocketProxyFilterProviderImpl;

/**
 * The gateway application of an instance directory whose {@code config/routes} holds the given routes, served on
 * 127.0.0.1 through the launcher's web handler and session manager, with an upstream server echoing what it gets.
 */
public final class RoutesGateway implements AutoCloseable {

    /** The meter registry of the gateway. */
    public final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
    /** The requests the upstream server got. */
    public final AtomicInteger upstreamHits = new AtomicInteger();
    private final HttpClient client = HttpClient.newHttpClient();
    private final Vertx vertx = Vertx.vertx();
    private final LocalSessionStore sessions = new LocalSessionStore(Duration.ofMinutes(5), Clock.systemUTC());
    private final HttpServer upstream;
    private final Path instance;
    private GatewayHttpApplication application;
    private io.vertx.rxjava3.core.http.HttpServer server;

    /**
     * Starts the upstream server; {@link #start(String...)} starts the gateway.
     *
     * @param instance the instance directory
     * @throws IOException if the upstream server cannot start
     */
    public RoutesGateway(final Path instance) throws IOException {
        this.instance = instance;
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes the request line, headers and body; "/status/NNN" answers NNN, "/slow" waits 2 seconds
        upstream.createContext("/", exchange -> {
            upstreamHits.incrementAndGet();
            final String path = exchange.getRequestURI().toString();
            final StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " " + path + "\n");
            exchange.getRequestHeaders().forEach((name, values) -> echo.append(name.toLowerCase())
                    .append(": ").append(String.join(",", values)).append('\n'));
            echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            if (path.contains("/slow")) {
                sleep(2000);
            }
            if (path.contains("/redirect")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + upstreamPort() + path + "/next");
            }
            final byte[] page = echo.toString().getBytes(UTF_8);
            final int status = path.contains("/status/") ? Integer.parseInt(path.replaceAll(".*/status/", "")) : 200;
            exchange.sendResponseHeaders(status, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        upstream.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        upstream.start();
    }

    /**
     * Writes the routes, then builds and serves the gateway application.
     *
     * @param routes route names and JSON contents, in turn; {@code UPSTREAM} in a route stands for the upstream port
     * @return this gateway
     * @throws Exception if the gateway cannot start
     */
    public RoutesGateway start(final String... routes) throws Exception {
        final Path directory = Files.createDirectories(instance.resolve("config").resolve("routes"));
        for (int i = 0; i < routes.length; i += 2) {
            Files.writeString(directory.resolve(routes[i] + ".json"),
                              routes[i + 1].replace("UPSTREAM", String.valueOf(upstreamPort())));
        }
        application = new GatewayHttpApplication(
                new DefaultEnvironment(instance.toFile(), instance.toFile()),
                json(object(field("handler", object(field("type", "Router"))))),
                new EndpointRegistry(), RunMode.PRODUCTION, registry, StartupMetrics.startupMetricsBootstrap(registry),
                (key, sensitive) -> Optional.empty(), new VertxHttpClientProvider(vertx, false),
                new VertxWebSocketClientProvider(vertx.getDelegate()),
                new WebSocketProxyFilterProviderImpl(vertx.getDelegate()), Clock.systemUTC(), new IgTicker(),
                new CookieBasedSessionManager(CookieBuilder.builder("IG_SESSIONID"), sessions), ProductInfo.empty());
        server = vertx.createHttpServer()
                      .requestHandler(new ChfApplicationWebHandler(application, false, "", false, false,
                                                                   Clock.systemUTC()))
                      .rxListen(0, "127.0.0.1")
                      .blockingGet();
        return this;
    }

    /**
     * Returns the port of the upstream server.
     *
     * @return the port
     */
    public int upstreamPort() {
        return upstream.getAddress().getPort();
    }

    /**
     * Returns a request builder for a path of the gateway.
     *
     * @param path the path and query
     * @return the request builder
     */
    public HttpRequest.Builder request(final String path) {
        return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.actualPort() + path));
    }

    /**
     * Sends a request to the gateway.
     *
     * @param request the request builder
     * @return the response
     * @throws Exception if the exchange fails
     */
    public HttpResponse<String> send(final HttpRequest.Builder request) throws Exception {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends a GET request to a path of the gateway.
     *
     * @param path the path and query
     * @return the response
     * @throws Exception if the exchange fails
     */
    public HttpResponse<String> get(final String path) throws Exception {
        return send(request(path));
    }

    @Override
    public void close() {
        if (server != null) {
            server.rxClose().blockingAwait(5, TimeUnit.SECONDS);
            application.stop();
        }
        sessions.close();
        vertx.close().blockingAwait(10, TimeUnit.SECONDS);
        upstream.stop(0);
    }

    private static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
