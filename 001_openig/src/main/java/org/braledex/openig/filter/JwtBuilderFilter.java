package org.braledex.openig.filter;

import java.util.Map;
import java.util.Objects;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.el.Expressions;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.openig.tools.jwt.factory.JwtFactory;
import org.braledex.openig.util.JwtFactoryConfigUtils;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Simple filter building a JSON Web Token and exposing it to the next handler in a new context.
 */
public class JwtBuilderFilter implements Filter {

    /** The template, possibly an expression, which produces a Map containing the claims. */
    private final Object template;

    /**
     * The factory loaded from the heap.
     */
    private final JwtFactory jwtFactory;

    /**
     * Creates a new JWT builder filter.
     *
     * @param template The template of the container. It does not need to be an expression.
     * @param jwtFactory The jwt Factory.
     * @throws ExpressionException if the {@code template} expression cannot be compiled.
     */
    public JwtBuilderFilter(final Object template, final JwtFactory jwtFactory)
            throws ExpressionException {
        // Null arguments fail at construction rather than on the first request.
        this.template = Objects.requireNonNull(template, "The 'template' cannot be null.");
        this.jwtFactory = Objects.requireNonNull(jwtFactory, "The 'signedFactory' cannot be null.");
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context,
                                                          final Request request,
                                                          final Handler next) {
        // The template expressions can refer to both the context and the request.
        final Bindings bindings = Bindings.bindings(context, request);
        return Expressions.evaluateAsync(this.template, bindings)
                .thenAsync(claims -> {
                    // Any result that is not a Map, including null, ends in a runtime exception
                    // promise, and the next handler is never called.
                    if (claims instanceof Map) {
                        // The unchecked cast assumes the evaluated map has String keys.
                        return jwtFactory.create((Map<String, Object>) claims)
                            .thenAsync(jwt -> next.handle(
                                    new JwtBuilderContext(context, jwt), request), e -> {
                                // A factory failure is rethrown as a runtime exception, and the
                                // request does not reach the next handler.
                                return Promises.newRuntimeExceptionPromise(
                                        new RuntimeException(e));
                            });
                    }
                    return Promises.newRuntimeExceptionPromise(
                            new IllegalArgumentException("The expression cannot be evaluated as a Map"));
                });
    }

    /**
     * Creates and initializes a JWT builder filter in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // Fail fast
            JsonValue template = config.get("template").required();
            // Checked when the route is loaded, so a template of the wrong shape fails at startup
            // instead of on every request.
            if (!template.isMap() && !template.isString()) {
                throw new IllegalArgumentException("The template must be a String (holding expression) or a Map");
            }

            try {
                // Compiles the template with the heap's initial bindings. A compile error surfaces
                // as a HeapException.
                return new JwtBuilderFilter(Expressions.from(template.getObject(),
                        initialBindings()),
                        config.as(JwtFactoryConfigUtils.jwtFactory(heap)));
            } catch (ExpressionException e) {
                throw new HeapException(e);
            }
        }
    }
}
