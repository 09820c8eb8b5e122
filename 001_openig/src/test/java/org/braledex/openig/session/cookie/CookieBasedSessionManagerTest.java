package org.braledex.openig.session.cookie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.header.CookieHeader;
import org.braledex.http.header.SetCookieHeader;
import org.braledex.http.protocol.Cookie;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.session.Session;
import org.braledex.http.session.SessionContext;
import org.braledex.openig.http.protocol.CookieBuilder;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CookieBasedSessionManagerTest {

    private LocalSessionStore store;

    @BeforeEach
    void setUp() {
        store = new LocalSessionStore(Duration.ofMinutes(30), Clock.systemUTC());
    }

    @AfterEach
    void tearDown() {
        store.close();
    }

    @Test
    void shouldFindTheSameSessionWhenTheCookieComesBack() throws Exception {
        final Handler handler = Handlers.chainOf((context, request) -> {
            final Session session = context.asContext(SessionContext.class).getSession();
            final Response response = new Response(Status.OK);
            if ("/login".equals(request.getUri().getPath())) {
                session.put("user", "alice");
            } else {
                response.setEntity(String.valueOf(session.get("user")));
            }
            return Response.newResponsePromise(response);
        }, Filters.newAsyncSessionFilter(
                new CookieBasedSessionManager(CookieBuilder.builder("IG_SESSIONID").path("/"), store)));

        final Response first = handler.handle(new RootContext(),
                new Request().setMethod("GET").setUri("http://localhost/login")).getOrThrow();
        final List<Cookie> cookies = SetCookieHeader.valueOf(first).getCookies();
        assertEquals(1, cookies.size());
        assertEquals("IG_SESSIONID", cookies.get(0).getName());

        final Request second = new Request().setMethod("GET").setUri("http://localhost/home");
        second.getHeaders().put(new CookieHeader(cookies));
        final Response secondResponse = handler.handle(new RootContext(), second).getOrThrow();

        assertEquals("alice", secondResponse.getEntity().getStringAsync().getOrThrow());
        assertFalse(secondResponse.getHeaders().containsKey(SetCookieHeader.NAME));
    }
}
