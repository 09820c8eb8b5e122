package org.braledex.openig.ping.protect;

import static org.braledex.openig.handler.Handlers.FORBIDDEN;
import static org.braledex.openig.util.JsonValues.optional;
import static org.braledex.openig.util.JsonValues.requiredHeapObject;
import static org.braledex.util.LambdaExceptionUtils.rethrowFunction;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.openig.heap.GenericHeaplet;
import org.braledex.openig.heap.HeapException;
import org.braledex.openig.model.type.service.NoTypeInfo;
import org.braledex.services.context.Context;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link Handler} that can route the {@link Request request} to a handler according to the threat level evaluated by
 * PingOne Protect.
 *
 * <pre>
 *     {@code
 *     {
 *         "name": "ThreatLevelRouter",
 *         "type": "PingOneProtectThreatLevelRoutingHandler",
 *         "config": {
 *             "levels": [
 *                 {"level": "HIGH", "handler": "LoggingHandler"},
 *                 {"level": "MEDIUM", "handler": "LoggingHandler"},
 *                 {"level": "LOW", "handler": "TerminalHandler"}
 *             ],
 *             "fallbackHandler": "ForbiddenHandler"
 *          }
 *      }
 *
 *      {
 *        "name": "PingOneProtectOldHandler",
 *        "type": "PingOneProtectThreatLevelRoutingHandler",
 *        "config": {
 *            "levels": [
 *                {"level": "HIGH", "handler": "MyAuthHandler"},
 *                {"level": "MEDIUM", "handler": {
 *                        "type": "ReverseProxyHandler",
 *                        "baseURI": "http://oldapp:8080"
 *                    }
 *                },
 *                {"level": "LOW", "handler": {
 *                        "type": "ReverseProxyHandler",
 *                        "baseURI": "http://newapp:8080"
 *                    }
 *                }
 *            ],
 *            "fallbackHandler": {
 *                "type": "ReverseProxyHandler",
 *                "baseURI": "http://oldapp:8080"
 *            }
 *        }
 *      }
 *     }
 * </pre>
 *
 * Configuration fields:
 *
 * <ul>
 *     <li>
 *         levels: in which each entry represents a threat level (level)
 *         returned by PingOne Protect, and the corresponding handler (handler).
 *         Each handler is invoked upon a request with the corresponding
 *         threat level.
 *     </li>
 *     <li>
 *         fallbackHandler: handler invoked when no handler is found for a
 *         request corresponding threat level.
 *         It defaults to ForbiddenHandler.
 *     </li>
 * </ul>
 *
 * @see PingOneProtectEvaluationFilter
 * @see PingOneProtectFeedbackFilter
 */
public class PingOneProtectThreatLevelRoutingHandler implements Handler {
    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(PingOneProtectThreatLevelRoutingHandler.class);
    static final String CONFIG_FALLBACK_HANDLER = "fallbackHandler";
    static final String CONFIG_LEVELS = "levels";
    static final String CONFIG_LEVELS_LEVEL = "level";
    static final String CONFIG_LEVELS_HANDLER = "handler";

    /**
     * Keys are the level strings exactly as configured, matched by plain map lookup against the
     * level in the evaluation context.
     */
    private final Map<String, Handler> levelHandlers;
    private final Handler fallbackHandler;

    /**
     * Simple constructor; all parameters must be non-{@code null}. Instances of this class
     * should be obtained via the {@link Heaplet}.
     *
     * @param levelHandlers Map of level names to which the request may be sent.
     * @param fallbackHandler handler to which request is sent if no handler found
     * for a request risk level
     */
    @VisibleForTesting
    PingOneProtectThreatLevelRoutingHandler(final Map<String, Handler> levelHandlers, final Handler fallbackHandler) {
        this.levelHandlers = levelHandlers;
        this.fallbackHandler = fallbackHandler;
    }

    /**
     * Routes request based on running risk evaluation evaluated by PingOne Protect.
     *
     * @param context current context.
     * @param request current request.
     *
     * @return promise.
     */
    @Override
    public Promise<Response, NeverThrowsException> handle(final Context context, final Request request) {
        // Fail fast, because the level lookup below needs the evaluation context.
        if (!context.containsContext(PingOneProtectEvaluationContext.class)) {
            throw new IllegalStateException("This filter requires PingOneProtectEvaluationFilter to be present earlier "
                                            + "in the filter chain");
        }
        PingOneProtectEvaluationContext evaluationContext = context.asContext(PingOneProtectEvaluationContext.class);

        String level = evaluationContext.getLevel();
        // A level with no configured entry gets null here and falls through to the fallback
        // handler.
        Handler selectedHandler = levelHandlers.get(level);
        if (selectedHandler != null) {
            logger.trace("Routing request to {} handler", level);
            return selectedHandler.handle(context, request);
        }
        // Logged at warn on every unmatched request, not once.
        logger.warn("Handler not found for evaluation level {}, routing to fallback handler instead.",
                level);
        return fallbackHandler.handle(context, request);
    }

    /**
     * Creates and initializes PingOneProtectThreatLevelRoutingHandler in a heap environment.
     */
    @NoTypeInfo
    public static class Heaplet extends GenericHeaplet {
        @Override
        @SuppressWarnings("unchecked")
        public Object create() throws HeapException {
            // Each entry must be a present JSON object with a "level" string and a "handler". The
            // peek calls validate entries as collect consumes the stream. A level listed twice
            // makes Collectors.toMap throw IllegalStateException.
            final Map<String, Handler> levelHandlers = config.get(CONFIG_LEVELS).expect(List.class).stream()
                    .peek(JsonValue::required)
                    .peek(node -> node.expect(Map.class))
                    .collect(Collectors.toMap(node -> node.get(CONFIG_LEVELS_LEVEL).required().asString(),
                            rethrowFunction(node -> node.get(CONFIG_LEVELS_HANDLER)
                                    .required()
                                    .as(requiredHeapObject(heap, Handler.class)))));
            // When fallbackHandler is absent, the default logs the level and answers with the
            // FORBIDDEN handler.
            final Handler fallbackHandler = config.get(CONFIG_FALLBACK_HANDLER)
                    .as(optional())
                    .map(rethrowFunction(value -> value.as(requiredHeapObject(heap, Handler.class))))
                    .orElseGet(() -> (Context context, Request request) -> {
                        // Reading the level here is safe only because handle() has already checked
                        // that the evaluation context is present.
                        logger.warn(String.format("No handler configured for level '%s', using fallback handler",
                                context.asContext(PingOneProtectEvaluationContext.class).getLevel()));
                        return FORBIDDEN.handle(context, request);
                    });

            return new PingOneProtectThreatLevelRoutingHandler(levelHandlers, fallbackHandler);
        }
    }
}
