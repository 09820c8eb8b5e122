package org.braledex.openig.filter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.braledex.util.promise.Promises.newResultPromise;
import static org.braledex.util.promise.Promises.newRuntimeExceptionPromise;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Clock;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.header.GenericHeader;
import org.braledex.http.protocol.Header;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.Json;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules and error paths of the core filters, each filter built by a heap from its JSON declaration. */
class FilterRulesTest {

    /** A certificate of subject "CN=trusted-client,O=Core6". */
    private static final String CERTIFICATE = """
            -----BEGIN CERTIFICATE-----
            MIIBbDCCARGgAwIBAgIIfIUZLrspYpMwCgYIKoZIzj0EAwIwKTEOMAwGA1UEChMF
            Q29yZTYxFzAVBgNVBAMTDnRydXN0ZWQtY2xpZW50MCAXDTI2MTIxNzA3NDUzNVoY
            DzIxMjYxMTIzMDc0NTM1WjApMQ4wDAYDVQQKEwVDb3JlNjEXMBUGA1UEAxMOdHJ1
            c3RlZC1jbGllbnQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASJo1T7JQENyBCT
            gBy93NCNdMbuSt5BOGaepgwgfZ5fYsbpyJ8AK5pKWM/Wk6pT+UOTEACK9s6f1ztU
            VeEdKhyioyEwHzAdBgNVHQ4EFgQUwUZYKYs9MeGpZXoxNxTRgc7MseQwCgYIKoZI
            zj0EAwIDSQAwRgIhAI8tD4JYnzg9MRJgvLIBCZ0jBaRoEZ+hBhs/M35EhgTNAiEA
            iARyb0hDZlcEdQ+UvEckDDK2POgNQvF0MFOmDQk4yNE=
            -----END CERTIFICATE-----
            """;
    private static final Handler OK = (context, request) -> newResultPromise(new Response(Status.OK));

    private final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
    private HeapImpl heap;

    @AfterEach
    void tearDown() {
        heap.destroy();
    }

    @Test
    void corsFilterRefusesTheMethodsAndHeadersItsPolicyDoesNotAccept() throws Exception {
        final Filter cors = filter("""
                {"type": "CorsFilter", "config": {"policies": [{"acceptedOrigins": "*", "acceptedMethods": ["GET"],
                 "acceptedHeaders": ["X-A"], "exposedHeaders": ["X-B"], "allowCredentials": true}],
                 "failureHandler": {"type": "StaticResponseHandler", "config": {"status": 418}}}}""");
        assertEquals(418, status(cors, preflight("DELETE", "x-a"), OK));
        assertEquals(418, status(cors, preflight("GET", "x-a, x-c"), OK));
        assertEquals(200, status(cors, preflight("GET", "X-A"), OK));
        assertEquals(418, status(cors, request("PUT", "/").addHeaders(origin()), OK));

        final Response simple = send(cors, request("GET", "/").addHeaders(origin()), OK);
        assertEquals("X-B", simple.getHeaders().getFirst("Access-Control-Expose-Headers"));
        assertEquals("true", simple.getHeaders().getFirst("Access-Control-Allow-Credentials"));
        assertThrows(JsonValueException.class, () -> filter("""
                {"type": "CorsFilter", "config": {"policies": [{"acceptedOrigins": 42}]}}"""));
    }

    @Test
    void csrfFilterWantsTheTokenOfTheCookieOnUnsafeMethodsOnly() throws Exception {
        final Filter csrf = filter("{\"type\": \"CsrfFilter\", \"config\": {\"cookieName\": \"SID\"}}");
        final Filter strict = filter("""
                {"type": "CsrfFilter", "config": {"cookieName": "SID", "headerName": "X-T",
                 "excludeSafeMethods": false}}""");
        final String token = send(csrf, cookie("GET"), OK).getHeaders().getFirst("X-CSRF-Token");

        assertEquals(403, status(csrf, cookie("POST"), OK));
        assertEquals(403, status(csrf, cookie("POST").addHeaders(header("X-CSRF-Token", "forged")), OK));
        assertEquals(200, status(csrf, cookie("DELETE").addHeaders(header("X-CSRF-Token", token)), OK));
        assertEquals(200, status(csrf, request("POST", "/"), OK));
        assertEquals(403, status(strict, cookie("GET"), OK));
        assertEquals(200, status(strict, cookie("GET").addHeaders(header("X-T", token)), OK));
    }

    @Test
    void allowOnlyFilterAndsTheGroupsOfARuleAndOrsItsEntriesAndRules() throws Exception {
        final Filter allow = filter("""
                {"type": "AllowOnlyFilter", "config": {"rules": [
                  {"from": [{"ip": {"list": ["10.0.0.0/24"]}, "certificate": {"subjectDNs": ["CN=trusted-client"]}},
                            {"ip": {"list": ["192.168.0.1/32"], "resolver": "${request.headers['X-Ip'][0]}"}}]},
                  {"destination": [{"hosts": ["^api\\\\."], "ports": ["8000:8099"], "paths": ["^/open"]}],
                   "when": "${request.headers['X-Key'][0] == 'k'}"}]}}""");
        final Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(CERTIFICATE.getBytes(UTF_8)));

        assertEquals(200, status(allow, client("10.0.0.7", certificate), request("GET", "/"), OK));
        assertEquals(401, status(allow, client("10.0.0.7", null), request("GET", "/"), OK));
        assertEquals(401, status(allow, client("10.0.1.7", certificate), request("GET", "/"), OK));
        assertEquals(200, status(allow, client("10.0.1.7", null), request("GET", "/").addHeaders(
                header("X-Ip", "192.168.0.1")), OK));

        final Request open = request("GET", "http://api.example:8080/open").addHeaders(header("X-Key", "k"));
        assertEquals(200, status(allow, client("10.9.9.9", null), open, OK));
        assertEquals(401, status(allow, client("10.9.9.9", null), open.setUri("http://api.example:9000/open"), OK));
        assertEquals(401, status(allow, client("10.9.9.9", null), request("GET", "http://api.example:8080/open"),
                                 OK));
        assertThrows(JsonValueException.class, () -> filter("""
                {"type": "AllowOnlyFilter", "config": {"rules": [{"destination": [{"methods": []}]}]}}"""));
    }

    @Test
    void circuitBreakerOpensOnFailuresOnlyAndClosesAfterItsOpenDuration() throws Exception {
        final Filter breaker = filter("""
                {"type": "CircuitBreakerFilter", "config": {"maxFailures": 1, "openDuration": "200 ms",
                 "slidingCounter": {"size": 3}}}""");
        final AtomicInteger calls = new AtomicInteger();
        final Handler failing = (context, request) -> calls.incrementAndGet() == 2
                ? newResultPromise(new Response(Status.INTERNAL_SERVER_ERROR))
                : newRuntimeExceptionPromise(new IllegalStateException("down"));

        assertThrows(IllegalStateException.class, () -> send(breaker, request("GET", "/"), failing));
        assertEquals(500, status(breaker, request("GET", "/"), failing));
        assertThrows(IllegalStateException.class, () -> send(breaker, request("GET", "/"), failing));
        assertThrows(RuntimeException.class, () -> send(breaker, request("GET", "/"), OK));
        assertEquals(3, calls.get());
        Thread.sleep(400);
        assertEquals(200, status(breaker, request("GET", "/"), OK));
    }

    @Test
    void uriPathRewriteFilterTakesTheLongestMatchingPrefix() throws Exception {
        final Filter rewrite = filter("""
                {"type": "UriPathRewriteFilter", "config": {"mappings": {"/a/": "/x", "/a/b": "/y/", "/c": "/"}}}""");
        final Handler path = (context, request) -> newResultPromise(new Response(Status.OK)
                .setEntity(request.getUri().getPath()));

        assertEquals("/y/c", entity(rewrite, "/a/b/c", path));
        assertEquals("/x/c", entity(rewrite, "/a/c", path));
        assertEquals("/d", entity(rewrite, "/c/d", path));
        assertEquals("/other", entity(rewrite, "/other", path));
    }

    @Test
    void entityExtractFilterReadsTheResponseAfterTheHandler() throws Exception {
        final Filter extract = filter("""
                {"type": "EntityExtractFilter", "config": {"messageType": "RESPONSE", "target": "${attributes.r}",
                 "bindings": [{"key": "id", "pattern": "id: (\\\\d+)", "template": "#$1"},
                              {"key": "none", "pattern": "nothing"}]}}""");
        final AttributesContext context = new AttributesContext(new RootContext());
        extract.filter(context, request("GET", "/"), (c, r) -> newResultPromise(
                new Response(Status.OK).setEntity("name: a\nid: 42\n"))).getOrThrow();

        assertEquals("#42", ((Map<?, ?>) context.getAttributes().get("r")).get("id"));
        assertEquals(null, ((Map<?, ?>) context.getAttributes().get("r")).get("none"));
    }

    private Filter filter(final String declaration) throws Exception {
        heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(registry));
        heap.put("MeterRegistry", registry);
        final JsonValue object = JsonValue.json(Json.readJson(declaration.getBytes(UTF_8))).put("name", "filter");
        heap.init(JsonValue.json(Map.of("heap", List.of(object.getObject()))));
        return heap.get("filter", Filter.class);
    }

    private static Request request(final String method, final String uri) throws Exception {
        return new Request().setMethod(method).setUri(uri.startsWith("/") ? "http://127.0.0.1:8080" + uri : uri);
    }

    private static Request preflight(final String method, final String headers) throws Exception {
        return request("OPTIONS", "/").addHeaders(origin(), header("Access-Control-Request-Method", method),
                                                  header("Access-Control-Request-Headers", headers));
    }

    private static Request cookie(final String method) throws Exception {
        return request(method, "/").addHeaders(header("Cookie", "SID=s1"));
    }

    private static Header origin() {
        return header("Origin", "http://app.example");
    }

    private static Header header(final String name, final String value) {
        return new GenericHeader(name, value);
    }

    private static Context client(final String address, final Certificate certificate) {
        return ClientContext.buildExternalClientContext(new RootContext()).remoteAddress(address)
                            .certificates(certificate == null ? new Certificate[0] : new Certificate[] {certificate})
                            .build();
    }

    private static Response send(final Filter filter, final Request request, final Handler next) throws Exception {
        return filter.filter(new RootContext(), request, next).getOrThrow();
    }

    private static int status(final Filter filter, final Request request, final Handler next) throws Exception {
        return send(filter, request, next).getStatus().getCode();
    }

    private static int status(final Filter filter, final Context context, final Request request, final Handler next)
            throws Exception {
        return filter.filter(context, request, next).getOrThrow().getStatus().getCode();
    }

    private static String entity(final Filter filter, final String path, final Handler next) throws Exception {
        return send(filter, request("GET", path), next).getEntity().getStringAsync().getOrThrow();
    }
}
