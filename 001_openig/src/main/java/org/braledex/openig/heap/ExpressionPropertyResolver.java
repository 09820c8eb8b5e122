/*
 * Resolves a configuration property by wrapping its key as the EL expression "${key}" and
 * evaluating it as a String against the heap bindings. A null result or an unusable key gives an
 * empty Optional.
 */
package org.braledex.openig.heap;

import static java.lang.String.format;
import static java.util.Objects.requireNonNull;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;

import java.util.Optional;

import org.braledex.config.resolvers.PropertyResolver;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.el.ExpressionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolve properties as Heap bindings.
 */
public class ExpressionPropertyResolver
        implements PropertyResolver {

    /** Logger. */
    private static final Logger logger = LoggerFactory.getLogger(ExpressionPropertyResolver.class);

    /** The OpenIG properties. */
    private final Bindings bindings;

    /**
     * Creates a new expression property resolver.
     *
     * @param bindings the OpenIG heap environment.
     */
    ExpressionPropertyResolver(Bindings bindings) {
        this.bindings = requireNonNull(bindings);
    }

    @Override
    public Optional<String> getProperty(String key, boolean sensitive) {
        try {
            // For key "a.b" the expression text becomes "${a.b}", so EL syntax inside the key is
            // interpreted. The sensitive flag plays no part in the lookup.
            Expression<String> expression = Expression.valueOf(format("${%s}", key), String.class, bindings);
            return ofNullable(expression.eval());
        } catch (ExpressionException e) {
            // An ExpressionException becomes an empty result rather than propagating, so a
            // malformed key behaves like an unknown one.
            logger.debug("Key '{}' is not suitable into an EL expression", key, e);
            return empty();
        }
    }
}
