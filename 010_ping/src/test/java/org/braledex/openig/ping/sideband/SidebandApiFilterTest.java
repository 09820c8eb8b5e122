package org.braledex.openig.ping.sideband;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.json.JsonValue;
import org.braledex.services.context.ClientContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.junit.jupiter.api.Test;

/** The two calls of the sideband API around the protected request, with a sideband API answering canned JSON. */
class SidebandApiFilterTest {

    private final List<JsonValue> payloads = new ArrayList<>();
    private final List<Request> forwarded = new ArrayList<>();
    private final List<String> forwardedBodies = new ArrayList<>();
    private final Context context = ClientContext.buildExternalClientContext(new RootContext())
                                                 .remoteAddress("127.0.0.1").remotePort(5000).build();

    @Test
    void acceptedRequestIsRebuiltFromTheAnswerAndTheResponseCallCarriesTheState() throws Exception {
        final Request request = request("http://127.0.0.1/api/a?b=1");
        request.getHeaders().add("Accept", "text/plain");
        request.getHeaders().add("Accept", "text/html");
        request.getHeaders().put("Content-Type", "application/json");
        request.getEntity().setString("{\"in\":1}");
        final Response response = filter(
                "{\"url\": \"http://127.0.0.1/rewritten\", \"method\": \"PUT\", \"http_version\": \"2.0\","
                        + " \"headers\": [{\"X-A\": \"1\"}, {\"X-A\": \"2\"}], \"body\": \"{\\\\\\\"out\\\\\\\":2}\","
                        + " \"state\": \"s1\"}",
                "{\"response_code\": \"201\", \"response_status\": \"Created\", \"headers\": [{\"X-B\": \"b\"}]}",
                request);

        final JsonValue sent = payloads.get(0);
        assertEquals("127.0.0.1", sent.get("source_ip").asString());
        assertEquals(5000, sent.get("source_port").asInteger());
        assertEquals("1.1", sent.get("http_version").asString());
        assertTrue(sent.get("headers").asList().containsAll(
                List.of(Map.of("Accept", "text/plain"), Map.of("Accept", "text/html"))), sent.toString());
        assertEquals("{\"in\":1}", sent.get("body").asString());

        final Request upstream = forwarded.get(0);
        assertEquals("PUT", upstream.getMethod());
        assertEquals("HTTP/2", upstream.getVersion());
        assertEquals(URI.create("http://127.0.0.1/rewritten"), upstream.getUri().asURI());
        assertEquals(List.of("1", "2"), upstream.getHeaders().get("X-A").getValues());
        assertFalse(upstream.getHeaders().containsKey("Accept"));
        assertEquals("{\"out\":2}", forwardedBodies.get(0));

        final JsonValue inspected = payloads.get(1);
        assertEquals("s1", inspected.get("state").asString());
        assertFalse(inspected.isDefined("request"));
        assertEquals("200", inspected.get("response_code").asString());
        assertEquals(201, response.getStatus().getCode());
        assertEquals("b", response.getHeaders().getFirst("X-B"));
        assertEquals("upstream", response.getEntity().getStringAsync().getOrThrow());
    }

    @Test
    void withoutStateTheResponseCallCarriesTheWholeRequestAndABodyReplacesTheUpstreamOne() throws Exception {
        final Response response = filter(
                "{\"url\": \"http://127.0.0.1/a\", \"method\": \"GET\", \"http_version\": \"1.1\", \"headers\": []}",
                "{\"response_code\": \"200\", \"response_status\": \"OK\", \"headers\": [], \"body\": \"masked\"}",
                request("http://127.0.0.1/a"));

        assertEquals(payloads.get(0).getObject(), payloads.get(1).get("request").getObject());
        assertEquals("masked", response.getEntity().getStringAsync().getOrThrow());
    }

    @Test
    void deniedRequestGetsTheAdvisedResponseWithoutReachingNext() throws Exception {
        final Response response = filter(
                "{\"response\": {\"response_code\": \"403\", \"response_status\": \"Forbidden\","
                        + " \"headers\": [{\"Content-Type\": \"text/plain\"}], \"body\": \"no\"}}",
                null, request("http://127.0.0.1/private"));

        assertEquals(403, response.getStatus().getCode());
        assertEquals("text/plain", response.getHeaders().getFirst("Content-Type"));
        assertEquals("no", response.getEntity().getStringAsync().getOrThrow());
        assertEquals(1, payloads.size());
        assertTrue(forwarded.isEmpty());
    }

    @Test
    void failedSidebandAnswerOrUnknownHttpVersionIsAnError() throws Exception {
        final Handler unauthorized = (ctx, req) -> {
            final Response response = new Response(Status.UNAUTHORIZED);
            response.setEntity("{\"error\": \"token\"}");
            return Response.newResponsePromise(response);
        };
        final SidebandApiFilter filter = new SidebandApiFilter(URI.create("http://127.0.0.1/gw"), unauthorized, true);

        final IllegalStateException failed = assertThrows(IllegalStateException.class,
                () -> filter.filter(context, request("http://127.0.0.1/a"), this::next).getOrThrow());
        assertTrue(failed.getMessage().endsWith("from Ping Sideband API: {\"error\": \"token\"}"), failed.getMessage());
        assertTrue(forwarded.isEmpty());

        final Request http3 = request("http://127.0.0.1/a");
        http3.setVersion("HTTP/3");
        assertThrows(IllegalStateException.class, () -> filter.filter(context, http3, this::next));
    }

    private Response filter(final String requestAnswer, final String responseAnswer, final Request request)
            throws Exception {
        final Handler sideband = (ctx, req) -> req.getEntity().getJsonAsync().then(json -> {
            payloads.add(new JsonValue(json));
            final Response response = new Response(Status.OK);
            response.setEntity(req.getUri().getPath().endsWith("/sideband/request") ? requestAnswer : responseAnswer);
            return response;
        }, e -> new Response(Status.INTERNAL_SERVER_ERROR));
        return new SidebandApiFilter(URI.create("http://127.0.0.1/gw/"), sideband, true)
                .filter(context, request, this::next).getOrThrow();
    }

    private Promise<Response, NeverThrowsException> next(
            final Context ctx, final Request request) {
        forwarded.add(request);
        return request.getEntity().getStringAsync().then(body -> {
            forwardedBodies.add(body);
            final Response response = new Response(Status.OK);
            response.setEntity("upstream");
            return response;
        }, e -> new Response(Status.BAD_REQUEST));
    }

    private static Request request(final String uri) throws Exception {
        return new Request().setMethod("GET").setUri(uri);
    }
}
