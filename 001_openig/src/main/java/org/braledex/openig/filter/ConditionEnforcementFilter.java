package org.braledex.openig.filter;

import static java.util.Objects.requireNonNull;
import static org.braledex.openig.el.Bindings.bindings;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Responses;
import org.braledex.openig.el.Expression;
import org.braledex.openig.handler.Handlers;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter that lets through only the requests meeting a condition; the others get an empty 403 Forbidden
 * response.
 */
public class ConditionEnforcementFilter implements Filter {

    private static final Logger logger = LoggerFactory.getLogger(ConditionEnforcementFilter.class);

    private final Expression<Boolean> condition;

    /**
     * Creates a condition enforcement filter.
     *
     * @param condition the condition, evaluated for each request; {@code null} counts as not met
     */
    public ConditionEnforcementFilter(final Expression<Boolean> condition) {
        this.condition = requireNonNull(condition);
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(final Context context, final Request request,
                                                          final Handler next) {
        return condition.evalAsync(bindings(context, request))
                        .thenAsync(holds -> {
                            if (Boolean.TRUE.equals(holds)) {
                                return next.handle(context, request);
                            }
                            logger.debug("Condition {} not met, the request is forbidden", condition);
                            return Handlers.FORBIDDEN.handle(context, request);
                        }, Responses.noopExceptionAsyncFunction());
    }
}
