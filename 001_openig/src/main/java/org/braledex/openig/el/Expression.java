package org.braledex.openig.el;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.braledex.http.protocol.Header;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;
import org.glassfish.expressly.ExpressionFactoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.el.ArrayELResolver;
import jakarta.el.BeanELResolver;
import jakarta.el.CompositeELResolver;
import jakarta.el.ELContext;
import jakarta.el.ELException;
import jakarta.el.ELResolver;
import jakarta.el.ExpressionFactory;
import jakarta.el.FunctionMapper;
import jakarta.el.ListELResolver;
import jakarta.el.MapELResolver;
import jakarta.el.ValueExpression;
import jakarta.el.VariableMapper;

/**
 * An expression in the Unified-EL syntax: {@code ${...}} parts, possibly mixed with plain text (a template giving a
 * String); plain text alone is a literal. The names it refers to are resolved in the bindings given at evaluation,
 * then in the initial bindings, then among the {@link ExpressionPlugin}s found by {@link ServiceLoader}. Maps are read
 * by key, lists, arrays and headers (their values) by index, other objects by their bean getters. A header as the
 * result is its values, joined with {@code ", "} for a String.
 *
 * @param <T> the type of the result
 */
public class Expression<T> {

    private static final Logger logger = LoggerFactory.getLogger(Expression.class);

    /** The engine that parses expressions and coerces their results. */
    private static final ExpressionFactory FACTORY = new ExpressionFactoryImpl();

    /** The objects of the expression plugins, by their key. */
    private static final Map<String, Object> PLUGINS = new HashMap<>();

    /** Resolves the names, then the properties of the objects. */
    private static final CompositeELResolver RESOLVER = new CompositeELResolver();

    static {
        ServiceLoader.load(ExpressionPlugin.class).forEach(plugin -> PLUGINS.put(plugin.getKey(), plugin.getObject()));
        RESOLVER.add(new BindingsResolver());
        RESOLVER.add(new MapELResolver());
        RESOLVER.add(new ListELResolver() {
            @Override
            public Object getValue(final ELContext context, final Object base, final Object property) {
                // A header is indexed as the list of its values.
                return super.getValue(context, base instanceof Header ? ((Header) base).getValues() : base, property);
            }
        });
        RESOLVER.add(new ArrayELResolver());
        RESOLVER.add(new BeanELResolver());
    }

    private final String source;
    private final Class<T> type;
    private final Bindings initialBindings;
    /** The parsed expression. */
    final ValueExpression valueExpression;

    Expression(final String source, final Class<T> type, final Bindings initialBindings) throws ExpressionException {
        this.source = source;
        this.type = type;
        this.initialBindings = initialBindings == null ? Bindings.bindings() : initialBindings;
        try {
            this.valueExpression = FACTORY.createValueExpression(elContext(Bindings.bindings()), source, Object.class);
        } catch (ELException e) {
            throw new ExpressionException("Malformed expression: " + source, e);
        }
    }

    /**
     * Compiles an expression.
     *
     * @param expression the source text
     * @param type the type of the result
     * @param <T> the type of the result
     * @return the expression
     * @throws ExpressionException if the text is not a valid expression
     */
    public static <T> Expression<T> valueOf(final String expression, final Class<T> type)
            throws ExpressionException {
        return valueOf(expression, type, Bindings.bindings());
    }

    /**
     * Compiles an expression with initial bindings, used by {@link #eval()} and for the names that the bindings given
     * to {@link #eval(Bindings)} do not hold.
     *
     * @param expression the source text
     * @param type the type of the result
     * @param initialBindings the initial bindings
     * @param <T> the type of the result
     * @return the expression
     * @throws ExpressionException if the text is not a valid expression
     */
    public static <T> Expression<T> valueOf(final String expression, final Class<T> type,
                                            final Bindings initialBindings) throws ExpressionException {
        return new Expression<>(expression, type, initialBindings);
    }

    /**
     * Evaluates the expression with its initial bindings.
     *
     * @return the result coerced to the type, or {@code null} if the value is missing or cannot be evaluated
     */
    public T eval() {
        return eval(Bindings.bindings());
    }

    /**
     * Evaluates the expression.
     *
     * @param bindings the bindings
     * @return the result coerced to the type, or {@code null} if the value is missing or cannot be evaluated
     */
    public T eval(final Bindings bindings) {
        try {
            Object value = valueExpression.getValue(elContext(bindings));
            if (value instanceof Header) {
                final List<String> values = ((Header) value).getValues();
                value = type == String.class ? String.join(", ", values) : values;
            }
            if (type == Number.class && value instanceof String) {
                // The engine coerces text to the concrete number types only: a number in text is a Long
                value = FACTORY.coerceToType(value, Long.class);
            }
            return value == null ? null : type.cast(FACTORY.coerceToType(value, type));
        } catch (ELException e) {
            logger.warn("Cannot evaluate the expression {}: {}", source, e.getMessage());
            return null;
        }
    }

    /**
     * Evaluates the expression.
     *
     * @param bindings the bindings
     * @return a promise completed with the result of {@link #eval(Bindings)}
     */
    public Promise<T, NeverThrowsException> evalAsync(final Bindings bindings) {
        return Promises.newResultPromise(eval(bindings));
    }

    /**
     * Returns a context of evaluation over the bindings, then the initial bindings.
     *
     * @param bindings the bindings
     * @return the context
     */
    ELContext elContext(final Bindings bindings) {
        return new BindingsContext(bindings, initialBindings);
    }

    @Override
    public String toString() {
        return source;
    }

    /** A context of evaluation holding the bindings. */
    private static final class BindingsContext extends ELContext {
        private final Bindings bindings;
        private final Bindings initialBindings;

        BindingsContext(final Bindings bindings, final Bindings initialBindings) {
            this.bindings = bindings;
            this.initialBindings = initialBindings;
            // The engine hands the resolvers a wrapper of this context, which passes this lookup on.
            putContext(BindingsContext.class, this);
        }

        static BindingsContext of(final ELContext context) {
            return (BindingsContext) context.getContext(BindingsContext.class);
        }

        @Override
        public ELResolver getELResolver() {
            return RESOLVER;
        }

        @Override
        public FunctionMapper getFunctionMapper() {
            return null;
        }

        @Override
        public VariableMapper getVariableMapper() {
            return null;
        }
    }

    /** Resolves the top-level names in the bindings; an unknown name is {@code null}. */
    private static final class BindingsResolver extends ELResolver {

        @Override
        public Object getValue(final ELContext context, final Object base, final Object property) {
            if (base != null) {
                return null;
            }
            context.setPropertyResolved(true);
            final BindingsContext bc = BindingsContext.of(context);
            final String name = String.valueOf(property);
            if (bc.bindings.asMap().containsKey(name)) {
                return bc.bindings.asMap().get(name);
            }
            return bc.initialBindings.asMap().containsKey(name)
                    ? bc.initialBindings.asMap().get(name)
                    : PLUGINS.get(name);
        }

        @Override
        public Class<?> getType(final ELContext context, final Object base, final Object property) {
            if (base != null) {
                return null;
            }
            context.setPropertyResolved(true);
            return Object.class;
        }

        @Override
        public void setValue(final ELContext context, final Object base, final Object property, final Object value) {
            if (base == null) {
                context.setPropertyResolved(true);
                BindingsContext.of(context).bindings.bind(String.valueOf(property), value);
            }
        }

        @Override
        public boolean isReadOnly(final ELContext context, final Object base, final Object property) {
            if (base == null) {
                context.setPropertyResolved(true);
            }
            return false;
        }

        @Override
        public Class<?> getCommonPropertyType(final ELContext context, final Object base) {
            return base == null ? String.class : null;
        }
    }
}
