package org.braledex.openig.el;

import static java.util.Objects.requireNonNull;

import org.braledex.openig.http.ContextAndRequest;
import org.braledex.util.AsyncFunction;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A condition on a request: evaluates a Boolean expression with the bindings of the context and the request; a
 * {@code null} result is {@code false}.
 */
public final class ExpressionRequestAsyncFunction
        implements AsyncFunction<ContextAndRequest, Boolean, NeverThrowsException> {

    private final Expression<Boolean> expression;

    /**
     * Creates a condition.
     *
     * @param expression the Boolean expression
     */
    public ExpressionRequestAsyncFunction(final Expression<Boolean> expression) {
        this.expression = requireNonNull(expression);
    }

    @Override
    public Promise<Boolean, NeverThrowsException> apply(final ContextAndRequest contextAndRequest) {
        return expression.evalAsync(Bindings.bindings(contextAndRequest.context(), contextAndRequest.request()))
                         .then(Boolean.TRUE::equals);
    }
}
