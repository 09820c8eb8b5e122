package org.braledex.openig.decoration.capture;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Supplier;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.openig.decoration.AbstractHandlerAndFilterDecorator;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.Heap;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.heap.Name;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the requests entering a decorated filter or handler and the responses it returns (heap object
 * {@code capture}). The decoration value names what is logged: {@code "request"}, {@code "response"},
 * {@code "all"} or a list of them; {@code true} stands for {@code "all"}, {@code false} disables the
 * decoration. The messages go to the logger {@code org.braledex.openig.decoration.capture.<object name>}.
 */
public class CaptureDecorator extends AbstractHandlerAndFilterDecorator {

    /** What can be captured. */
    enum CapturePoint {
        /** The request and the response. */
        ALL,
        /** The request. */
        REQUEST,
        /** The response. */
        RESPONSE
    }

    @Override
    protected Filter decorateFilter(final Filter delegate, final JsonValue decoratorConfig, final Heap heap,
                                    final Name name) {
        final Capture capture = capture(decoratorConfig, name);
        return capture == null
                ? delegate
                : (context, request, next) -> capture.around(context, request,
                                                             () -> delegate.filter(context, request, next));
    }

    @Override
    protected Handler decorateHandler(final Handler delegate, final JsonValue decoratorConfig, final Heap heap,
                                      final Name name) {
        final Capture capture = capture(decoratorConfig, name);
        return capture == null
                ? delegate
                : (context, request) -> capture.around(context, request, () -> delegate.handle(context, request));
    }

    private static Capture capture(final JsonValue config, final Name name) {
        final Set<CapturePoint> points = EnumSet.noneOf(CapturePoint.class);
        if (config.isBoolean()) {
            if (config.asBoolean()) {
                points.add(CapturePoint.ALL);
            }
        } else if (config.isList()) {
            for (final JsonValue point : config) {
                points.add(point(point));
            }
        } else if (config.isNotNull()) {
            points.add(point(config));
        }
        if (points.isEmpty()) {
            return null;
        }
        final boolean all = points.contains(CapturePoint.ALL);
        return new Capture(LoggerFactory.getLogger(CaptureDecorator.class.getPackageName() + "." + name),
                           all || points.contains(CapturePoint.REQUEST),
                           all || points.contains(CapturePoint.RESPONSE));
    }

    private static CapturePoint point(final JsonValue point) {
        try {
            return CapturePoint.valueOf(point.asString().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new JsonValueException(point, "Expecting one of all, request, response");
        }
    }

    /** Logs the messages going through one decorated object. */
    private record Capture(Logger logger, boolean request, boolean response) {

        Promise<Response, NeverThrowsException> around(final Context context, final Request message,
                                                       final Supplier<Promise<Response, NeverThrowsException>> call) {
            final String id = context.getId();
            if (request) {
                logger.info("--- (request) id:{} --->\n{} {}\n{}", id, message.getMethod(), message.getUri(),
                            message.getHeaders().asMapOfHeaders().values());
            }
            final Promise<Response, NeverThrowsException> promise = call.get();
            return !response ? promise : promise.thenOnResult(result -> {
                if (result == null) {
                    logger.info("<--- (response) id:{} ---\nno response", id);
                } else {
                    logger.info("<--- (response) id:{} ---\n{}\n{}", id, result.getStatus(),
                                result.getHeaders().asMapOfHeaders().values());
                }
            });
        }
    }

    /** Creates the {@link CaptureDecorator}. */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {

        @Override
        public Object create() throws HeapException {
            return new CaptureDecorator();
        }
    }
}
