package org.braledex.openig.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Headers;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.http.util.CaseInsensitiveMap;
import org.braledex.http.util.MultiValueMap;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.http.protocol.HeaderUtils;
import org.braledex.openig.model.type.service.TypeInfo;
import org.braledex.openig.util.PromiseUtil;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Simple handler that always returns the same response.
 *
 * <p>Configuration:
 *
 * <ul>
 *     <li>{@code status}: the status code to use for response</li>
 *     <li>{@code reason}: the status reason (message)</li>
 *     <li>{@code headers}: the map of headers to add in the response (optional)</li>
 *     <li>{@code entity}: the body entity content (optional)</li>
 * </ul>
 *
 * <p>Example:
 *
 * <pre>
 *     {
 *         "name": "handler",
 *         "type": "StaticResponseHandler",
 *         "config": {
 *             "status": 200,
 *             "headers": {
 *                 "Content-Type": [ "text/html" ]
 *             },
 *             "entity": "${requestHeaders['user-agent'][0]}"
 *         }
 *     }
 * </pre>
 *
 * This example will set {@code text/html} as {@code Content-Type} header, and return the user agent as
 * the body (if the request has a {@code User-Agent} header defined).
 *
 * <p>This kind of handler supports trailers, and enhance the final {@code Response} with two more headers:
 *
 * <ul>
 *     <li>{@code X-Content-Type-Options}: always set to {@code nosniff} (browser-only)
 *     <li>{@code Trailer}: names of the trailers being added IF any are configured.
 * </ul>
 *
 * <p>Example:
 *
 * <pre>
 *     {
 *         "name": "handler",
 *         "type": "StaticResponseHandler",
 *         "config": {
 *             "status": 200,
 *             "headers": {
 *                 "Content-Type": [ "application/json; charset=UTF-8" ]
 *             },
 *             "entity": "{}",
 *             "trailers": {
 *               "TrailerA": [ "ValueA" ],
 *               "MyOtherTrailer": [ "ValueB",
 *                                   "ValueC",
 *                                   "${request.uri.path}" ]
 *             }
 *         }
 *     }
 * </pre>
 *
 * will produce this outcome:
 * <pre>
 *     > GET / HTTP/1.1
 *     > Host: my.example.com:80
 *     > Accept: &#42;/&#42;
 *
 *     < HTTP/1.1 200 OK
 *     < X-Content-Type-Options: nosniff
 *     < Content-Type: application/json; charset=UTF-8
 *     < Trailer: TrailerA,MyOtherTrailer
 *     < Transfer-Encoding: chunked
 *     < {}
 *     < 0
 *     < TrailerA: ValueA
 *     < MyOtherTrailer: ValueB,ValueC,/
 * </pre>
 */
public class StaticResponseHandler implements Handler {

    private final Status status;
    /**
     * Keys are case-insensitive, so "content-type" and "Content-Type" collect under one header
     * name.
     */
    private final MultiValueMap<String, Expression<String>> headers = new MultiValueMap<>(new CaseInsensitiveMap());
    private final MultiValueMap<String, Expression<String>> trailers = new MultiValueMap<>(new CaseInsensitiveMap());
    private final Expression<String> entity;

    /**
     * Creates a new {@link StaticResponseHandler} without any response entity.
     *
     * @param status
     *         the mandatory status of the response.
     */
    public StaticResponseHandler(final Status status) {
        this(status, null);
    }

    /**
     * Creates a new {@link StaticResponseHandler} with an expression as response entity which is evaluated each
     * time {@link #handle(Context, Request)} is called.
     *
     * @param status the mandatory status of the response.
     * @param entity the optional entity for the response.
     */
    public StaticResponseHandler(final Status status, final Expression<String> entity) {
        this.status = status;
        this.entity = entity;
    }

    /**
     * Values accumulate, so adding the same name twice keeps both expressions. Returns this so
     * calls can be chained.
     */
    public StaticResponseHandler addHeader(String name, Expression<String> value) {
        this.headers.add(name, value);
        return this;
    }

    public StaticResponseHandler addTrailer(String name, Expression<String> value) {
        this.trailers.add(name, value);
        return this;
    }

    /**
     * Generates a {@link Response} by evaluating the expression.
     * This {@link Response} will contain the configured status, and no entity if none is configured.
     *
     * @param context the context to handle
     * @param request the request to handle
     * @return the response built after the evaluated output of the entity expression.
     */
    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        Bindings bindings = Bindings.bindings(context, request);
        Response response = new Response(status);
        Headers responseHeaders = response.getHeaders();
        // Every asynchronous evaluation below appends its promise here. The response is only
        // completed once all of them have finished.
        List<Promise<Void, NeverThrowsException>> promises = new ArrayList<>();
        // Header values are added, not put, so a name configured with several expressions gets
        // several values.
        headers.forEach((key,
                         values) -> evaluate(values, bindings, value -> responseHeaders.add(key, value), promises));

        // This is set with put after the configured headers, so it replaces any configured
        // X-Content-Type-Options value.
        responseHeaders.put("X-Content-Type-Options", "nosniff");
        if (!trailers.isEmpty()) {
            // The Trailer header announces every configured trailer name before any trailer
            // expression is evaluated, whatever those expressions later yield.
            responseHeaders.add("Trailer", trailers.keySet());
        }
        if (entity != null) {
            // The entity is set only when its evaluation completes, so the response must not be
            // returned before the joined promise resolves.
            promises.add(entity.evalAsync(bindings)
                               .then(response::setEntity)
                               .thenDiscardResult());
        } else if (!response.getStatus().isInformational()
                   && !response.getStatus().equals(Status.NO_CONTENT)
                   && response.getStatus().getCode() != 304) {
            // No entity, but the status allows a body: declare it empty (=> Content-Length: 0 header)
            response.putHeaders(HeaderUtils.CONTENT_LENGTH_ZERO_HEADER);
        }
        // Trailers are evaluated the same way as headers, but their values go into the response
        // trailers.
        trailers.forEach((key, values) -> evaluate(values,
                                                   bindings,
                                                   value -> response.getTrailers().add(key, value),
                                                   promises));

        // Each evaluation result is discarded; because every promise never throws, the returned
        // promise always resolves with the response.
        return Promises.when(promises).then(ignored -> response);
    }

    void evaluate(List<Expression<String>> expressions,
                  Bindings bindings,
                  Consumer<String> consumer,
                  List<Promise<Void, NeverThrowsException>> promises) {
        // Appends one promise per expression to the shared list, and passes each evaluated value
        // to the consumer through PromiseUtil.consumeIfPresent.
        expressions.forEach(expression -> promises.add(expression.evalAsync(bindings)
                                                                 .thenOnResult(PromiseUtil.consumeIfPresent(consumer))
                                                                 .thenDiscardResult()));
    }

    /**
     * Creates and initializes a static response handler in a heap environment.
     *
     * @see StaticResponseHandler for details on the configuration parameters.
     */
    @TypeInfo(StaticResponseHandlerTypeProvider.class)
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            // The status is mandatory and may use heap properties. A missing or non-integer value
            // fails creation.
            int status = config.get("status")
                               .as(evaluatedWithHeapProperties())
                               .required()
                               .asInteger();
            // reason is optional
            String reason = config.get("reason")
                                  .as(evaluatedWithHeapProperties())
                                  .asString();
            // The reason may be null when it is not configured.
            Status httpStatus = Status.valueOf(status, reason);

            StaticResponseHandler handler = new StaticResponseHandler(httpStatus, entity(config.get("entity")));

            // Headers are optional. If present, they must be a map of lists, and a null list item
            // fails creation through required().
            JsonValue headers = config.get("headers").expect(Map.class);
            if (headers != null) {
                for (String name : headers.keys()) {
                    for (JsonValue value : headers.get(name).expect(List.class)) {
                        handler.addHeader(name, value.required().as(expression(String.class)));
                    }
                }
            }

            // Trailers follow the same rules as headers: an optional map of lists with no null
            // items.
            JsonValue trailers = config.get("trailers").expect(Map.class);
            if (trailers != null) {
                for (String key : trailers.keys()) {
                    for (JsonValue value: trailers.get(key).expect(List.class)) {
                        handler.addTrailer(key, value.required().as(expression(String.class)));
                    }
                }
            }

            return handler;
        }

        /**
         * A null entity means no entity, and a string is a single expression. A list is joined
         * before parsing, e.g. ["<p>", "${x}", "</p>"] becomes "<p>${x}</p>", so one expression
         * may span several parts. Any other JSON type is rejected.
         */
        private Expression<String> entity(JsonValue entity) throws JsonValueException {
            if (entity.isNull()) {
                return null;
            }
            if (entity.isString()) {
                return entity.as(expression(String.class));
            }
            if (entity.isList()) {
                // Concatenate the parts
                StringBuilder buffer = new StringBuilder();
                entity.asList(String.class)
                      .forEach(buffer::append);
                try {
                    return Expression.valueOf(buffer.toString(), String.class);
                } catch (ExpressionException e) {
                    // Wraps the parse failure so the error points at the entity configuration
                    // node.
                    throw new JsonValueException(entity, e);
                }
            }
            throw new JsonValueException(entity, "Expecting a string or an array of strings");
        }
    }
}
