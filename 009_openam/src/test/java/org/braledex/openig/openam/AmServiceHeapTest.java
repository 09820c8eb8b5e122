package org.braledex.openig.openam;

import static org.braledex.json.JsonValue.array;
import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.monitoring.api.instrument.Clock.newClock;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.Clock;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.routing.UriRouterContext;
import org.braledex.http.vertx.client.VertxHttpClientProvider;
import org.braledex.json.JsonValue;
import org.braledex.monitoring.dropwizard.DropwizardMeterRegistry;
import org.braledex.openig.el.Expression;
import org.braledex.openig.heap.HeapImpl;
import org.braledex.openig.heap.Name;
import org.braledex.openig.tools.am.AmService;
import org.braledex.openig.tools.session.SessionInfo;
import org.braledex.openig.util.IgTicker;
import org.braledex.openig.util.ProductInfo;
import org.braledex.openig.util.StartupMetrics;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.standin.am.AmStandIn;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filters of 009 that no heaplet builds (the session info lookup of the deprecated user profile filter, the
 * condition advice filters over a policy decision), given an {@code AmService} that a heap built against the AM
 * stand-in.
 */
class AmServiceHeapTest {

    private static final String SECRET_PROPERTY = "am.heap.test.agent.secret";

    private static AmStandIn am;
    private static io.vertx.rxjava3.core.Vertx vertx;
    private static HeapImpl heap;
    private static AmService amService;

    @BeforeAll
    static void buildHeap() throws Exception {
        am = new AmStandIn(null, line -> { }).start(0);
        vertx = io.vertx.rxjava3.core.Vertx.vertx();
        System.setProperty(SECRET_PROPERTY, "password");
        final DropwizardMeterRegistry registry = new DropwizardMeterRegistry(newClock(Clock.systemUTC()));
        heap = new HeapImpl(Name.of("test"), StartupMetrics.startupMetricsBootstrap(registry));
        heap.put("MeterRegistry", registry);
        heap.put("Clock", Clock.systemUTC());
        heap.put("Ticker", new IgTicker());
        heap.put("ProductInfo", ProductInfo.init("/org/braledex/openig/product-info.json"));
        heap.put("ClientHandlerProvider", new VertxHttpClientProvider(vertx, false));
        heap.init(json(object(field("heap", array(
                object(field("name", "Secrets"), field("type", "SystemAndEnvSecretStore"),
                       field("config", object(field("format", "PLAIN")))),
                object(field("name", "AmService"), field("type", "AmService"),
                       field("config", object(field("url", "http://127.0.0.1:" + am.port() + "/am"),
                                              field("agent", object(field("username", "gateway_agent"),
                                                                    field("passwordSecretId", SECRET_PROPERTY))),
                                              field("secretsProvider", "Secrets"),
                                              field("notifications", object(field("enabled", false)))))))))));
        amService = heap.get("AmService", AmService.class);
    }

    @AfterAll
    static void destroyHeap() throws Exception {
        heap.destroy();
        System.clearProperty(SECRET_PROPERTY);
        vertx.close().blockingAwait();
        am.close();
    }

    @Test
    void sessionInfoFilterGivesTheProfileReadTheUserOfTheSession() throws Exception {
        final DeprecatedUserProfileFilter filter = new DeprecatedUserProfileFilter(
                amService, Expression.valueOf("${request.headers['X-Token'][0]}", String.class),
                new HashSet<>(Set.of("cn")));
        final AtomicReference<Context> seen = new AtomicReference<>();
        final Handler next = (context, request) -> {
            seen.set(context);
            return Promises.newResultPromise(new Response(Status.OK));
        };

        assertEquals(200, filter.filter(new RootContext(), tokenRequest(login("jsmith", "s3cret-2")), next)
                                .getOrThrow().getStatus().getCode());
        assertEquals("jsmith", seen.get().asContext(SessionInfoContext.class).getUsername());
        assertEquals("Jo Smith", seen.get().asContext(UserProfileContext.class).getCommonName());

        seen.set(null);
        assertEquals(400, filter.filter(new RootContext(), tokenRequest("unknown-token"), next)
                                .getOrThrow().getStatus().getCode());
        assertEquals(400, filter.filter(new RootContext(), new Request().setUri(URI.create("http://127.0.0.1/")),
                                        next).getOrThrow().getStatus().getCode());
        assertNull(seen.get());
    }

    @Test
    void conditionAdvicesOfAPolicyDecisionSendTheUserBackToAm() throws Exception {
        final ConditionAdviceSelectFilter filter =
                new ConditionAdviceSelectFilter(amService, "X-Authenticate-Response", () -> "tx", false);
        final Handler next = (context, request) -> Promises.newResultPromise(new Response(Status.OK));
        final JsonValue advices = json(object(field("AuthLevelConditionAdvice", array("2")),
                                              field("UnknownAdvice", array("x"))));

        final Response redirect = filter.filter(decision(advices), new Request(), next).getOrThrow();
        assertEquals(307, redirect.getStatus().getCode());
        final String location = redirect.getHeaders().getFirst("Location");
        assertTrue(location.startsWith(amService.getBaseUri().toString()), location);
        assertTrue(location.contains("goto=") && location.contains("authIndexType=composite_advice"), location);

        final Request asksHeader = new Request();
        asksHeader.getHeaders().put("X-Authenticate-Response", "HEADER");
        final Response challenge = filter.filter(decision(advices), asksHeader, next).getOrThrow();
        assertEquals(401, challenge.getStatus().getCode());
        assertTrue(challenge.getHeaders().getFirst("WWW-Authenticate").startsWith("SSOADVICE realm=\"/\""));

        assertEquals(200, filter.filter(decision(json(object(field("UnknownAdvice", array("x"))))),
                                        new Request(), next).getOrThrow().getStatus().getCode());
    }

    private static Context decision(final JsonValue advices) {
        final Context router = UriRouterContext.uriRouterContext(new RootContext())
                                               .originalUri(URI.create("http://127.0.0.1:8080/app"))
                                               .build();
        final SessionInfo info = new SessionInfo("token", json(object(field("username", "demo"),
                                                                       field("universalId", "id=demo"),
                                                                       field("realm", "/"))));
        return new PolicyDecisionContext(SsoTokenContext.fromSessionInfo(router, info, null), advices);
    }

    private static Request tokenRequest(final String token) {
        final Request request = new Request().setUri(URI.create("http://127.0.0.1/"));
        request.getHeaders().put("X-Token", token);
        return request;
    }

    private static String login(final String user, final String password) throws Exception {
        final Request request = new Request().setMethod("POST").setUri(amService.jsonUri("authenticate"));
        request.getHeaders().put("X-Username", user);
        request.getHeaders().put("X-Password", password);
        final Response response = amService.getHandler().handle(new RootContext(), request).getOrThrow();
        return ((Map<?, ?>) response.getEntity().getJsonAsync().getOrThrow()).get("tokenId").toString();
    }
}
