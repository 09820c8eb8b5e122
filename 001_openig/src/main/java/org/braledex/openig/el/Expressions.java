package org.braledex.openig.el;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Compiles and evaluates trees (a JSON-like structure of maps, lists and values) holding expressions.
 */
public final class Expressions {

    private Expressions() {
    }

    /**
     * Compiles a tree: every String becomes an {@link Expression} of Object, maps and lists are copied with their
     * members compiled, other values are kept.
     *
     * @param template the tree
     * @param initialBindings the initial bindings of the expressions
     * @return the compiled tree
     * @throws ExpressionException if a String is not a valid expression
     */
    public static Object from(final Object template, final Bindings initialBindings) throws ExpressionException {
        if (template instanceof String) {
            return Expression.valueOf((String) template, Object.class, initialBindings);
        }
        if (template instanceof Map) {
            final Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) template).entrySet()) {
                map.put(entry.getKey(), from(entry.getValue(), initialBindings));
            }
            return map;
        }
        if (template instanceof List) {
            final List<Object> list = new ArrayList<>();
            for (Object member : (List<?>) template) {
                list.add(from(member, initialBindings));
            }
            return list;
        }
        return template;
    }

    /**
     * Evaluates a tree: every {@link Expression} is replaced by its result, maps and lists are copied with their
     * members evaluated, other values are kept.
     *
     * @param tree the tree
     * @param bindings the bindings
     * @return a promise completed with the evaluated tree
     */
    public static Promise<?, NeverThrowsException> evaluateAsync(final Object tree, final Bindings bindings) {
        return Promises.newResultPromise(evaluate(tree, bindings));
    }

    private static Object evaluate(final Object tree, final Bindings bindings) {
        if (tree instanceof Expression) {
            return ((Expression<?>) tree).eval(bindings);
        }
        if (tree instanceof Map) {
            final Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) tree).forEach((key, value) -> map.put(key, evaluate(value, bindings)));
            return map;
        }
        if (tree instanceof List) {
            final List<Object> list = new ArrayList<>();
            ((List<?>) tree).forEach(member -> list.add(evaluate(member, bindings)));
            return list;
        }
        return tree;
    }
}
