package org.braledex.openig.el;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.el.ELException;

/**
 * An expression naming a place a value can be written to, such as {@code ${attributes.x}} or
 * {@code ${contexts.attributes.attributes.x}}.
 *
 * @param <T> the type of the value read
 */
public final class LeftValueExpression<T> extends Expression<T> {

    private static final Logger logger = LoggerFactory.getLogger(LeftValueExpression.class);

    private LeftValueExpression(final String source, final Class<T> type) throws ExpressionException {
        super(source, type, Bindings.bindings());
        if (valueExpression.isLiteralText()) {
            throw new ExpressionException("Not a left value expression: " + source);
        }
    }

    /**
     * Compiles a left value expression.
     *
     * @param expression the source text
     * @param type the type of the value read
     * @param <T> the type of the value read
     * @return the expression
     * @throws ExpressionException if the text is not a valid expression
     */
    public static <T> LeftValueExpression<T> valueOf(final String expression, final Class<T> type)
            throws ExpressionException {
        return new LeftValueExpression<>(expression, type);
    }

    /**
     * Writes a value to the place the expression names; a failure is logged.
     *
     * @param bindings the bindings
     * @param value the value
     */
    public void set(final Bindings bindings, final Object value) {
        try {
            valueExpression.setValue(elContext(bindings), value);
        } catch (ELException e) {
            logger.warn("Cannot set the value of the expression {}: {}", this, e.getMessage());
        }
    }
}
