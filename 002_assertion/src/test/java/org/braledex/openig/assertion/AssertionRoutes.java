package org.braledex.openig.assertion;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.handler.router.RouterHandler;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A gateway heap (its clock, meter registry and default declarations) and a router over some of the routes of
 * {@code 002_assertion/src/test/resources/routes}, joined as the program joins them. The routes read their keys
 * from system properties, set here once with random keys.
 */
public final class AssertionRoutes implements AutoCloseable {

    /** The routes directory, the same routes as the tries run. */
    public static final Path ROUTES = Path.of("002_assertion", "src", "test", "resources", "routes");
    /** The AES key shared with the peer by 002's routes ({@code assertion.key}). */
    public static final byte[] ASSERTION_KEY = randomKey("assertion.key");
    /** The HMAC key of the TechPreview route ({@code techpreview.signing}). */
    public static final byte[] TECH_PREVIEW_SIGNING_KEY = randomKey("techpreview.signing");
    /** The AES key of the TechPreview route ({@code techpreview.encryption}). */
    public static final byte[] TECH_PREVIEW_ENCRYPTION_KEY = randomKey("techpreview.encryption");

    private final HeapImpl heap;
    private final RouterHandler router;

    /**
     * Loads routes into a router under a new gateway heap.
     *
     * @param directory an empty directory to copy the routes to
     * @param routes the names of the route files
     */
    public AssertionRoutes(final Path directory, final String... routes) throws Exception {
        final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        heap = new HeapImpl(Name.of("gateway"), StartupMetrics.startupMetricsBootstrap(registry));
        heap.put("MeterRegistry", registry);
        heap.put("Clock", Clock.systemUTC());
        heap.init(json(object()));
        for (final String route : routes) {
            Files.copy(ROUTES.resolve(route), directory.resolve(route));
        }
        router = new RouterHandler(heap, directory.toFile(), registry);
        router.scan();
    }

    /**
     * Sends a GET request to the router.
     *
     * @param uri the request URI
     * @param headers header names and values, in pairs
     * @return the promise of the response
     */
    public Promise<Response, NeverThrowsException> get(final String uri, final String... headers) {
        final Request request = new Request().setMethod("GET").setUri(URI.create(uri));
        for (int i = 0; i < headers.length; i += 2) {
            request.getHeaders().put(headers[i], headers[i + 1]);
        }
        return router.handle(new RootContext(), request);
    }

    /** The compact JWT of the {@code jwt} query parameter of a redirect's location. */
    public static String locationJwt(final Response response) {
        final String location = response.getHeaders().getFirst("Location");
        return location.substring(location.indexOf("jwt=") + "jwt=".length());
    }

    @Override
    public void close() {
        router.stop();
        heap.destroy();
    }

    private static byte[] randomKey(final String property) {
        final byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        System.setProperty(property, Base64.getEncoder().encodeToString(key));
        return key;
    }
}
