package org.braledex.openig.ping.protect;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.openig.el.Expression;
import org.braledex.openig.handler.router.RoutingContext;
import org.braledex.services.context.Context;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.Test;

/** The rules the Protect filters and handler rest on. */
class ProtectRulesTest {

    private static final Instant T = Instant.parse("2026-01-01T00:00:00Z");

    @Test
    void lowRiskReuseLastsWholeSecondsUpToTheEndAndNotAtAllWithZero() {
        assertTrue(PingOneProtectEvaluationFilter.isWithinEvaluationLimit(at(T.plusSeconds(120)), T,
                                                                           Duration.ofMinutes(2)));
        assertFalse(PingOneProtectEvaluationFilter.isWithinEvaluationLimit(at(T.plusSeconds(121)), T,
                                                                            Duration.ofMinutes(2)));
        assertFalse(PingOneProtectEvaluationFilter.isWithinEvaluationLimit(at(T.plusMillis(1500)), T,
                                                                            Duration.ofMillis(1900)));
        assertFalse(PingOneProtectEvaluationFilter.isWithinEvaluationLimit(at(T), T, Duration.ZERO));
    }

    @Test
    void firstNonNullResultOrFirstFailureEndsTheSequence() throws Exception {
        final AtomicBoolean laterCalled = new AtomicBoolean();
        final Supplier<Promise<String, IOException>> later = () -> {
            laterCalled.set(true);
            return Promises.newResultPromise("later");
        };

        assertEquals("a", PingOneProtectEvaluationFilter.firstResultInSequenceFrom(
                Stream.of(() -> Promises.newResultPromise(null), () -> Promises.newResultPromise("a"), later))
                                                      .getOrThrow());
        assertThrows(IOException.class, () -> PingOneProtectEvaluationFilter.firstResultInSequenceFrom(
                Stream.of(() -> Promises.<String, IOException>newExceptionPromise(new IOException()), later))
                                                                         .getOrThrow());
        assertFalse(laterCalled.get());
        assertNull(PingOneProtectEvaluationFilter.<String, IOException>firstResultInSequenceFrom(
                Stream.of(() -> Promises.newResultPromise(null), () -> Promises.newResultPromise(null))).getOrThrow());
    }

    @Test
    void successfulFeedbackResetsTheStoredLevelAndFailedFeedbackLeavesIt() throws Exception {
        final TestSession session = new TestSession();
        session.put("pg.protect.r1", new HashMap<>(Map.of("evalid", "e1", "ts", T.toString(), "level", "HIGH",
                                                          "score", "90", "ip", "127.0.0.1", "sessionid", "s1")));
        final Context context = evaluated(session, "HIGH");

        new PingOneProtectFeedbackFilter(Expression.valueOf("FAILED", ProtectUtils.CompletionStatus.class),
                                         ProtectUtils.ProtectRiskLevel.LOW)
                .filter(context, new Request(), ok()).getOrThrow();
        assertEquals("HIGH", storedLevel(session));

        new PingOneProtectFeedbackFilter(Expression.valueOf("SUCCESS", ProtectUtils.CompletionStatus.class),
                                         ProtectUtils.ProtectRiskLevel.LOW)
                .filter(context, new Request(), ok()).getOrThrow();
        assertEquals("LOW", storedLevel(session));
    }

    @Test
    void levelsRouteByExactNameAndAnUnknownLevelGoesToTheFallback() throws Exception {
        final Handler fallback = (context, request) -> Response.newResponsePromise(new Response(Status.NOT_FOUND));
        final PingOneProtectThreatLevelRoutingHandler handler =
                new PingOneProtectThreatLevelRoutingHandler(Map.of("LOW", ok()), fallback);

        assertEquals(200, handler.handle(evaluated(new TestSession(), "LOW"), new Request()).getOrThrow()
                                 .getStatus().getCode());
        assertEquals(404, handler.handle(evaluated(new TestSession(), "low"), new Request()).getOrThrow()
                                 .getStatus().getCode());
        assertThrows(IllegalStateException.class, () -> handler.handle(new RootContext(), new Request()));
    }

    private static Context evaluated(final Session session, final String level) {
        final Context routed = new RoutingContext(new SessionContext(new RootContext(), session), "r1", "r1");
        return PingOneProtectEvaluationContext.newEvaluationContext(routed, json(object(
                field("id", "e1"), field("event", object(field("ip", "127.0.0.1"))),
                field("result", object(field("level", level), field("score", 90))))));
    }

    @SuppressWarnings("unchecked")
    private static String storedLevel(final Session session) {
        return ((Map<String, String>) session.get("pg.protect.r1")).get("level");
    }

    private static Handler ok() {
        return (context, request) -> Response.newResponsePromise(new Response(Status.OK));
    }

    private static Clock at(final Instant instant) {
        return Clock.fixed(instant, ZoneOffset.UTC);
    }

    /** A session held in memory. */
    private static final class TestSession extends HashMap<String, Object> implements Session {
    }
}
