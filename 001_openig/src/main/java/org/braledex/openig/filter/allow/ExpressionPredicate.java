package org.braledex.openig.filter.allow;

import java.util.Objects;

import org.braledex.http.protocol.Request;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate wrapping a user's defined expression to be computed.
 * If the evaluation of the {@link Expression} returns {@code null} it will be treated as FALSE vs NPE
 */
class ExpressionPredicate implements TraceablePredicate {

    private static final Logger logger = LoggerFactory.getLogger(ExpressionPredicate.class);
    private final Expression<Boolean> expression;

    /**
     * Construct a new predicate wrapping the provided expression
     *
     * @param expression the expression to be evaluated.
     */
    ExpressionPredicate(Expression<Boolean> expression) {
        this.expression = Objects.requireNonNull(expression);
    }

    @Override
    public Promise<Boolean, NeverThrowsException> test(final Reporter reporter,
                                                       final Context context,
                                                       final Request request) {
        return expression.evalAsync(Bindings.bindings(context, request))
                         .then(evaluated -> {
                             if (evaluated == null) {
                                 logger.warn("There has been an error while evaluating this predicate : " +
                                                     "[{}]. It has been evaluated to null, which is not expected. " +
                                                     "You should check your configuration", expression);
                                 evaluated = false;
                             }
                             reporter.report("Expression [{}] evaluated to : {}", expression, evaluated);
                             return evaluated;
                         });
    }

}
