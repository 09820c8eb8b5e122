package org.braledex.openig.filter;

import static java.net.URLDecoder.decode;
import static java.net.URLEncoder.encode;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.openig.http.RoutesGateway;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each core filter in a route of the gateway, on live requests. */
class CoreFiltersRouteTest {

    private static final String FAPI = "x-fapi-interaction-id";
    /** A login filter's stand-in: without X-User, announces a redirect to /login (with the added parameters). */
    private static final String LOGIN_SCRIPT = """
            import org.braledex.http.protocol.*
            if (request.headers['X-User'] == null) {
                def target = context.asContext(org.braledex.openig.filter.AuthRedirectContext)
                                    .notifyImpendingIgRedirectAndUpdateUri(request.uri.asURI())
                def response = new Response(Status.FOUND)
                response.headers.put('Location', '/login?goto=' + URLEncoder.encode(target.toString(), 'UTF-8'))
                return response
            }
            return new Response(Status.OK).setEntity('body=' + request.entity.getStringAsync().getOrThrow())
            """;

    @TempDir
    static Path instance;
    private static RoutesGateway gateway;

    @BeforeAll
    static void startGateway() throws Exception {
        Files.writeString(Files.createDirectories(instance.resolve("scripts/groovy")).resolve("login.groovy"),
                          LOGIN_SCRIPT);
        gateway = new RoutesGateway(instance).start(
                "chain", route("/chain", """
                        {"type": "Chain", "config": {"filters": [{"type": "ChainFilter", "config": {"filters": [
                            {"type": "DateHeaderFilter"}, {"type": "FapiInteractionIdFilter"}]}}],
                         "handler": {"type": "StaticResponseHandler", "config": {"status": 200}}}}"""),
                "conditional", route("/conditional", chain("""
                        {"type": "ConditionalFilter", "config": {"condition": "${request.headers['X-Fapi'] != null}",
                         "delegate": {"type": "FapiInteractionIdFilter"}}}""", "{\"status\": 200}")),
                "cors", route("/cors", chain("""
                        {"type": "CorsFilter", "config": {"policies": [{"acceptedOrigins": ["http://app.example"],
                         "acceptedMethods": ["GET", "PUT"], "acceptedHeaders": ["X-Custom"],
                         "maxAge": "1 minute"}]}}""",
                        "{\"status\": 200}")),
                "csrf", route("/csrf", chain("{\"type\": \"CsrfFilter\", \"config\": {\"cookieName\": \"SID\"}}",
                                             "{\"status\": 200}")),
                "dpf", route("/dpf", login("{\"type\": \"DataPreservationFilter\"}")),
                "extract", route("/extract", chain("""
                        {"type": "EntityExtractFilter", "config": {"messageType": "REQUEST",
                         "target": "${attributes.f}",
                         "bindings": [{"key": "user", "pattern": "user=(\\\\w+)", "template": "$1"},
                                      {"key": "none", "pattern": "nothing"}]}}""",
                        "{\"status\": 200, \"entity\": \"${attributes.f.user} ${attributes.f.none}\"}")),
                "forwarded", route("/forwarded", chain("""
                        {"type": "ForwardedRequestFilter", "config": {"scheme": "https",
                         "host": "${request.headers['X-Host'][0]}", "port": 8443}}""",
                        "{\"status\": 200, \"entity\": \"${contexts.router.originalUri}\"}")),
                "fragment", route("/fragment", login("""
                        {"type": "FragmentFilter", "config": {"fragmentCaptureEndpoint": "/fragment/capture"}}""")),
                "rewrite", route("/rewrite", """
                        {"type": "Chain", "config": {"filters": [{"type": "UriPathRewriteFilter", "config":
                         {"mappings": {"/rewrite": "/app", "/rewrite/deep": "/redirect"}}}],
                         "handler": "ReverseProxyHandler"}}, "baseURI": "http://127.0.0.1:UPSTREAM\""""),
                "allow", route("/allow", chain("""
                        {"type": "AllowOnlyFilter", "config": {"rules": [
                         {"from": [{"ip": {"list": ["127.0.0.1/32"]}}], "destination": [{"methods": ["GET"]}]},
                         {"when": "${request.headers['X-Key'][0] == 'k'}"}]}}""", "{\"status\": 200}")),
                "breaker", route("/breaker", """
                        {"type": "Chain", "config": {"filters": [{"type": "CircuitBreakerFilter", "config": {
                         "maxFailures": 1, "openDuration": "1 minute", "slidingCounter": {"size": 4},
                         "openHandler": {"type": "StaticResponseHandler", "config": {"status": 503}}}}],
                         "handler": "ClientHandler"}},
                         "baseURI": "http://127.0.0.1:${request.uri.path == '/breaker/down' ? 1 : UPSTREAM}\""""));
    }

    @AfterAll
    static void stopGateway() {
        gateway.close();
    }

    @Test
    void chainFilterAddsTheDateAndKeepsTheInteractionId() throws Exception {
        final HttpResponse<String> response = gateway.send(gateway.request("/chain").header(FAPI, "id-1"));
        assertEquals("id-1", response.headers().firstValue(FAPI).orElseThrow());
        assertTrue(response.headers().firstValue("Date").orElseThrow().endsWith(" GMT"));
        assertEquals(36, gateway.get("/chain").headers().firstValue(FAPI).orElseThrow().length());
    }

    @Test
    void conditionalFilterRunsItsDelegateWhenTheConditionHolds() throws Exception {
        assertTrue(gateway.send(gateway.request("/conditional").header("X-Fapi", "1")).headers().firstValue(FAPI)
                          .isPresent());
        assertFalse(gateway.get("/conditional").headers().firstValue(FAPI).isPresent());
    }

    @Test
    void corsFilterAnswersThePreflightOfAnAcceptedOriginAndRefusesOthers() throws Exception {
        final HttpResponse<String> preflight = gateway.send(gateway.request("/cors")
                .method("OPTIONS", BodyPublishers.noBody()).header("Origin", "http://app.example")
                .header("Access-Control-Request-Method", "PUT").header("Access-Control-Request-Headers", "x-custom"));
        assertEquals(200, preflight.statusCode());
        assertEquals("PUT", preflight.headers().firstValue("Access-Control-Allow-Methods").orElseThrow());
        assertEquals("60", preflight.headers().firstValue("Access-Control-Max-Age").orElseThrow());
        assertEquals("http://app.example", gateway.send(gateway.request("/cors").header("Origin", "http://app.example"))
                .headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
        assertEquals(403, gateway.send(gateway.request("/cors").header("Origin", "http://evil.example")).statusCode());
    }

    @Test
    void csrfFilterRefusesAPostWithoutTheTokenOfItsCookie() throws Exception {
        final String token = gateway.send(gateway.request("/csrf").header("Cookie", "SID=s1")).headers()
                                    .firstValue("X-CSRF-Token").orElseThrow();
        assertEquals(403, gateway.send(post("/csrf", "").header("Cookie", "SID=s1")).statusCode());
        assertEquals(200, gateway.send(post("/csrf", "").header("Cookie", "SID=s1").header("X-CSRF-Token", token))
                                 .statusCode());
    }

    @Test
    void dataPreservationFilterReplaysThePostedDataAfterTheLoginRedirect() throws Exception {
        final HttpResponse<String> redirect = gateway.send(post("/dpf?a=1", "x=42"));
        final String cookie = redirect.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        final String target = decode(redirect.headers().firstValue("Location").orElseThrow(), UTF_8).substring(12);
        final String path = target.substring(target.indexOf("/dpf"));
        assertTrue(path.startsWith("/dpf?a=1&_igdpf="), path);

        final HttpResponse<String> form = gateway.send(gateway.request(path).header("Cookie", cookie)
                                                              .header("X-User", "u"));
        assertTrue(form.body().contains("method='post'"), form.body());
        assertEquals("body=x=42", gateway.send(post(path, "").header("Cookie", cookie).header("X-User", "u"))
                                         .body());
    }

    @Test
    void entityExtractFilterSetsTheMatchesOfTheRequestEntity() throws Exception {
        assertEquals("alice ", gateway.send(post("/extract", "id=1\nuser=alice&x=2")).body());
    }

    @Test
    void forwardedRequestFilterRebasesTheOriginalUri() throws Exception {
        assertEquals("https://public.example:8443/forwarded?q=1",
                     gateway.send(gateway.request("/forwarded?q=1").header("X-Host", "public.example")).body());
        assertEquals(500, gateway.get("/forwarded").statusCode());
    }

    @Test
    void fragmentFilterCapturesTheFragmentAcrossTheLoginRedirect() throws Exception {
        final HttpResponse<String> page = gateway.get("/fragment/page");
        assertEquals(200, page.statusCode());
        final String captured = "fragment=" + Base64.getEncoder().encodeToString("top".getBytes(UTF_8))
                + "&originalUriPath=" + encode(hidden(page.body(), "originalUriPath"), UTF_8)
                + "&loginUri=" + encode(hidden(page.body(), "loginUri"), UTF_8);
        final HttpResponse<String> login = gateway.send(post("/fragment/capture", captured)
                                                                .header("Origin", "http://127.0.0.1"));
        assertTrue(login.headers().firstValue("Location").orElseThrow().startsWith("/login?goto="));
        assertEquals(400, gateway.send(post("/fragment/capture", captured).header("Origin", "https://other.example"))
                                 .statusCode());

        final String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        assertTrue(gateway.send(gateway.request("/fragment/page").header("Cookie", cookie)).headers()
                          .firstValue("Location").orElseThrow().endsWith("/fragment/page#top"));
        assertEquals(400, gateway.send(post("/fragment/capture", "fragment=x")).statusCode());
    }

    @Test
    void fragmentFilterExpiresItsCookieAtOnceWithTheFragmentRedirect() throws Exception {
        final HttpResponse<String> login = gateway.send(post("/fragment/capture", "fragment=" + base64("top")
                + "&originalUriPath=" + base64("/fragment/page") + "&loginUri=" + base64("/login")));
        final String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        final String expiring = gateway.send(gateway.request("/fragment/page").header("Cookie", cookie)).headers()
                                       .firstValue("Set-Cookie").orElseThrow();
        assertTrue(expiring.contains("Max-Age=0"), expiring);
    }

    @Test
    void uriPathRewriteFilterMapsTheLongestPrefixAndRewritesTheLocationBack() throws Exception {
        assertTrue(gateway.get("/rewrite/a?b=c").body().startsWith("GET /app/a?b=c\n"));
        final HttpResponse<String> deep = gateway.get("/rewrite/deep/x");
        assertTrue(deep.body().startsWith("GET /redirect/x\n"), deep.body());
        assertTrue(gateway.get("/rewrite/deeper/x").body().startsWith("GET /app/deeper/x\n"));
        assertEquals("http://127.0.0.1:" + gateway.upstreamPort() + "/rewrite/deep/x/next",
                     deep.headers().firstValue("Location").orElseThrow());
    }

    @Test
    void allowOnlyFilterLetsThroughTheRequestsOfOneRule() throws Exception {
        assertEquals(200, gateway.get("/allow").statusCode());
        assertEquals(200, gateway.send(gateway.request("/allow").header("X-Forwarded-For", "10.0.0.1")).statusCode());
        assertEquals(401, gateway.send(post("/allow", "")).statusCode());
        assertEquals(200, gateway.send(post("/allow", "").header("X-Key", "k")).statusCode());
    }

    @Test
    void circuitBreakerFilterOpensAfterTooManyFailures() throws Exception {
        assertEquals(200, gateway.get("/breaker/up").statusCode());
        assertEquals(500, gateway.get("/breaker/down").statusCode());
        assertEquals(500, gateway.get("/breaker/down").statusCode());
        final int hits = gateway.upstreamHits.get();
        assertEquals(503, gateway.get("/breaker/up").statusCode());
        assertEquals(hits, gateway.upstreamHits.get());
    }

    private static String route(final String prefix, final String handler) {
        return "{\"condition\": \"${request.uri.path.startsWith('" + prefix + "')}\", \"handler\": " + handler + "}";
    }

    private static String chain(final String filter, final String staticResponse) {
        return "{\"type\": \"Chain\", \"config\": {\"filters\": [" + filter + "], \"handler\": "
                + "{\"type\": \"StaticResponseHandler\", \"config\": " + staticResponse + "}}}";
    }

    /** A chain of the filter and the login script. */
    private static String login(final String filter) {
        return "{\"type\": \"Chain\", \"config\": {\"filters\": [" + filter + "], \"handler\": {\"type\": "
                + "\"ScriptableHandler\", \"config\": {\"type\": \"application/x-groovy\", "
                + "\"file\": \"login.groovy\"}}}}";
    }

    private static java.net.http.HttpRequest.Builder post(final String path, final String body) {
        return gateway.request(path).header("Content-Type", "application/x-www-form-urlencoded")
                      .POST(BodyPublishers.ofString(body));
    }

    private static String base64(final String value) {
        return encode(Base64.getEncoder().encodeToString(value.getBytes(UTF_8)), UTF_8);
    }

    private static String hidden(final String page, final String name) {
        final Matcher matcher = Pattern.compile("name='" + name + "' value='([^']*)'").matcher(page);
        assertTrue(matcher.find(), page);
        return matcher.group(1);
    }
}
