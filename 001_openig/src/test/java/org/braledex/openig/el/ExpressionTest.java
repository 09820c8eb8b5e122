package org.braledex.openig.el;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.braledex.http.protocol.Request;
import org.braledex.openig.http.ContextAndRequest;
import org.braledex.services.context.AttributesContext;
import org.braledex.services.context.RootContext;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExpressionTest {

    private AttributesContext context;
    private Request request;
    private Bindings bindings;

    @BeforeEach
    void setUp() throws Exception {
        context = new AttributesContext(new RootContext());
        request = new Request().setMethod("GET").setUri("http://app.example.com:8080/a/b?q=1");
        request.getHeaders().put("X-Forwarded-Proto", "https");
        request.getHeaders().put("Cookie", "session=abc");
        bindings = Bindings.bindings(context, request);
    }

    @Test
    void shouldReadHeadersCookiesAndBeansInTemplates() throws Exception {
        final Expression<String> template = Expression.valueOf(
                "${request.headers['X-Forwarded-Proto'][0]}://${request.uri.host}${request.uri.path}"
                        + " ${request.cookies['session'][0].value}", String.class);
        assertEquals("https://app.example.com/a/b abc", template.eval(bindings));
        assertEquals("https", Expression.valueOf("${request.headers['X-Forwarded-Proto']}", String.class)
                                        .eval(bindings));
        assertEquals(8080, Expression.valueOf("${request.uri.port}", Number.class).eval(bindings));
        assertEquals("<p>GET</p>", Expression.valueOf("<p>${request.method}</p>", String.class).eval(bindings));
        assertEquals("plain", Expression.valueOf("plain", String.class).eval(bindings));
        assertEquals("<p>${x}</p>", Expression.valueOf("<p>${x}</p>", String.class).toString());
    }

    @Test
    void shouldEvaluateConditions() throws Exception {
        final Expression<Boolean> https = Expression.valueOf("${request.uri.scheme == 'https'}", Boolean.class);
        assertFalse(https.eval(bindings));
        assertTrue(Expression.valueOf("${contexts.attributes == context}", Boolean.class).eval(bindings));
        assertTrue(Expression.valueOf("${true}", Boolean.class).eval());
        assertTrue(new ExpressionRequestAsyncFunction(Expression.valueOf("${request.method == 'GET'}", Boolean.class))
                           .apply(new ContextAndRequest(context, request)).getOrThrow());
        assertFalse(new ExpressionRequestAsyncFunction(Expression.valueOf("${missing}", Boolean.class))
                            .apply(new ContextAndRequest(context, request)).getOrThrow());
        assertThrows(ExpressionException.class, () -> Expression.valueOf("${request.", Boolean.class));
    }

    @Test
    void shouldGiveNullForMissingValues() throws Exception {
        assertNull(Expression.valueOf("${contexts.router.originalUri.scheme}", String.class).eval(bindings));
        assertNull(Expression.valueOf("${request.headers['X-Missing'][0]}", String.class).eval(bindings));
        assertNull(Expression.valueOf("${request.noSuchProperty}", String.class).eval(bindings));
        assertNull(Expression.valueOf("${request.method}", java.security.cert.Certificate.class).eval(bindings));
    }

    @Test
    void shouldWriteThroughLeftValues() throws Exception {
        LeftValueExpression.valueOf("${attributes.x}", Object.class).set(bindings, "one");
        LeftValueExpression.valueOf("${contexts.attributes.attributes.y}", Object.class).set(bindings, 2);
        assertEquals(Map.of("x", "one", "y", 2), context.getAttributes());
        assertThrows(ExpressionException.class, () -> LeftValueExpression.valueOf("literal", Object.class));
    }

    @Test
    void shouldCompileAndEvaluateTrees() throws Exception {
        final Bindings properties = Bindings.bindings().bind("app", Map.of("name", "gateway"));
        assertEquals("gateway", Expression.valueOf("${app.name}", String.class, properties).eval());

        final Object tree = Expressions.from(Map.of("iss", "${app.name}",
                                                    "aud", List.of("${request.uri.host}", 3),
                                                    "fixed", true), properties);
        assertEquals(Map.of("iss", "gateway", "aud", List.of("app.example.com", 3), "fixed", true),
                     Expressions.evaluateAsync(tree, bindings).getOrThrow());
    }
}
