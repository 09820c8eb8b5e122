package org.braledex.openig.handler;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.monitoring.api.instrument.Timer;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.config.Environment;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Handlers and filters built by a heap from their JSON declarations. */
class HeapComponentsTest {

    private static final String FAPI_ID = "x-fapi-interaction-id";
    private static final Object OK = object(field("type", "StaticResponseHandler"),
                                            field("config", object(field("status", 200))));

    private DropwizardMeterRegistry registry;
    private HeapImpl heap;

    @BeforeEach
    void setUp() {
        registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(registry));
        heap.put("MeterRegistry", registry);
    }

    @Test
    void staticResponseHandlerGivesItsStatusHeadersAndEvaluatedEntity() throws Exception {
        final Response response = handle(declare(object(
                field("name", "handler"), field("type", "StaticResponseHandler"),
                field("config", object(field("status", 201),
                                       field("headers", object(field("X-Path", array("${request.uri.path}")))),
                                       field("entity", "method ${request.method}"))))), request("/a"));

        assertEquals(201, response.getStatus().getCode());
        assertEquals("/a", response.getHeaders().getFirst("X-Path"));
        assertEquals("nosniff", response.getHeaders().getFirst("X-Content-Type-Options"));
        assertEquals("method GET", response.getEntity().getStringAsync().getOrThrow());
    }

    @Test
    void chainRunsItsFiltersThenItsHandler() throws Exception {
        final Request request = request("/");
        request.getHeaders().put(FAPI_ID, "id-1");

        final Response response = handle(declare(chain("handler")), request);

        assertEquals(200, response.getStatus().getCode());
        assertEquals("id-1", response.getHeaders().getFirst(FAPI_ID));
    }

    @Test
    void conditionalFilterRunsItsDelegateOnlyWhenTheConditionHolds() throws Exception {
        final Handler handler = declare(object(
                field("name", "handler"), field("type", "Chain"),
                field("config", object(field("handler", OK), field("filters", array(object(
                        field("type", "ConditionalFilter"),
                        field("config", object(field("condition", "${request.uri.path == '/fapi'}"),
                                               field("delegate", object(field("type", "FapiInteractionIdFilter"))))
                        ))))))));

        assertNotNull(handle(handler, request("/fapi")).getHeaders().getFirst(FAPI_ID));
        assertNull(handle(handler, request("/other")).getHeaders().getFirst(FAPI_ID));
    }

    @Test
    void scriptableHandlerRunsAnInlineScriptWithItsArgs() throws Exception {
        final Response response = handle(declare(scriptable(
                field("source", array("def response = new org.braledex.http.protocol.Response("
                                              + "org.braledex.http.protocol.Status.OK)",
                                      "response.setEntity(greeting + ' ' + request.uri.path)",
                                      "return response")),
                field("args", object(field("greeting", "hello"))))), request("/inline"));

        assertEquals("hello /inline", response.getEntity().getStringAsync().getOrThrow());
    }

    @Test
    void scriptableHandlerRunsAScriptFileOfTheInstance(@TempDir final Path instance) throws Exception {
        final Path scripts = Files.createDirectories(instance.resolve("scripts").resolve("groovy"));
        Files.writeString(scripts.resolve("teapot.groovy"),
                          "import org.braledex.http.protocol.*\n"
                                  + "return new Response(Status.valueOf(418, 'I am a teapot'))\n");
        heap.put("Environment", new Environment() {
            @Override
            public File getInstanceDirectory() {
                return instance.toFile();
            }

            @Override
            public File getTempDirectory() {
                return instance.toFile();
            }
        });

        final Response response = handle(declare(scriptable(field("file", "teapot.groovy"))), request("/"));

        assertEquals(418, response.getStatus().getCode());
    }

    @Test
    void chainDecoratedWithCaptureAndTimerStillAnswersAndIsTimed() throws Exception {
        final Map<String, Object> chain = chain("timed");
        chain.put("capture", "all");
        chain.put("timer", true);
        final Response response = handle(declare(chain), request("/"));

        assertEquals(200, response.getStatus().getCode());
        final Timer timer = Timer.builder("timer.elapsed").tag("name", "test.timed").register(registry);
        assertEquals(1, timer.count());
    }

    private Handler declare(final Object declaration) throws Exception {
        heap.init(json(object(field("heap", array(declaration)))));
        return heap.get(json(declaration).get("name").asString(), Handler.class);
    }

    /** A chain named {@code name}: a FAPI interaction id filter, then a 200 response. */
    private static Map<String, Object> chain(final String name) {
        return object(field("name", name), field("type", "Chain"),
                      field("config", object(field("handler", OK),
                                             field("filters", array(object(field("type", "FapiInteractionIdFilter")))))));
    }

    /** A scriptable handler named {@code handler} running a Groovy script. */
    @SafeVarargs
    private static Object scriptable(final Map.Entry<String, Object>... script) {
        final Map<String, Object> config = object(script);
        config.put("type", "application/x-groovy");
        return object(field("name", "handler"), field("type", "ScriptableHandler"), field("config", config));
    }

    private static Request request(final String path) throws Exception {
        return new Request().setMethod("GET").setUri("http://127.0.0.1:8080" + path);
    }

    private static Response handle(final Handler handler, final Request request) throws Exception {
        return handler.handle(new RootContext(), request).getOrThrow();
    }
}
