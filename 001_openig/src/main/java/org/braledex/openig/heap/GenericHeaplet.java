package org.braledex.openig.heap;

import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.monitoring.api.instrument.MeterRegistry;
import org.braledex.monitoring.api.instrument.MeterRegistryHolder;
import org.braledex.openig.el.Bindings;
import org.braledex.openig.el.Expression;
import org.braledex.openig.util.JsonValues;
import org.braledex.util.Function;

/**
 * A base {@link Heaplet} that keeps the name, configuration and heap of the object it creates in fields, for
 * its subclasses to read in {@link #create()}.
 */
public abstract class GenericHeaplet implements Heaplet {

    /** The name of the heap object holding the meter registry that the applications share. */
    public static final String METER_REGISTRY_HEAP_KEY = "MeterRegistry";

    private static final String HEAPLET_SUFFIX = "Heaplet";

    /** The name of the heap object being created. */
    protected String name;

    /** The configuration of the heap object being created (an empty object if none is given). */
    protected JsonValue config;

    /** The heap where the object lives. */
    protected Heap heap;

    @Override
    public Object create(final Name name, final JsonValue config, final Heap heap) throws HeapException {
        this.name = name.getLeaf();
        this.config = config;
        this.heap = heap;
        return create();
    }

    /**
     * Creates the heap object from the {@link #config} field.
     *
     * @return the heap object
     * @throws HeapException if the object cannot be created
     */
    public abstract Object create() throws HeapException;

    @Override
    public void start() throws HeapException {
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the type name of the created objects, for messages: by default the simple name of the heaplet class
     * without its {@code Heaplet} suffix, or the simple name of its enclosing class for a nested {@code Heaplet}.
     *
     * @return the type name of the created objects
     */
    protected String getType() {
        final Class<?> type = getClass();
        final String simpleName = type.getSimpleName();
        if (HEAPLET_SUFFIX.equals(simpleName) && type.getEnclosingClass() != null) {
            return type.getEnclosingClass().getSimpleName();
        }
        return simpleName.endsWith(HEAPLET_SUFFIX)
                ? simpleName.substring(0, simpleName.length() - HEAPLET_SUFFIX.length())
                : simpleName;
    }

    /**
     * Returns a function evaluating the {@code ${...}} expressions of a node against the heap properties; a null
     * node gives a null node.
     *
     * @return a function evaluating the expressions of a node against the heap properties
     */
    protected Function<JsonValue, JsonValue, JsonValueException> evaluatedWithHeapProperties() {
        return JsonValues.evaluated(heap.getProperties());
    }

    /**
     * Returns a function compiling a node into an expression that is evaluated later with the heap properties
     * as initial bindings; a null node gives {@code null}.
     *
     * @param type the type of the expression's result
     * @param <T> the type of the expression's result
     * @return a function compiling a node into an expression
     */
    protected <T> Function<JsonValue, Expression<T>, JsonValueException> expression(final Class<T> type) {
        return JsonValues.expression(type, initialBindings());
    }

    /**
     * Returns the initial bindings of the expressions compiled by this heaplet: the heap properties.
     *
     * @return the initial bindings of the expressions
     */
    protected Bindings initialBindings() {
        return Bindings.bindings().bind(heap.getProperties());
    }

    /**
     * Returns the meter registry shared by the applications (heap object {@value #METER_REGISTRY_HEAP_KEY}).
     *
     * @return the meter registry shared by the applications
     * @throws HeapException if the heap holds no meter registry
     */
    protected MeterRegistryHolder meterRegistryHolder() throws HeapException {
        return new MeterRegistryHolder(heap.get(METER_REGISTRY_HEAP_KEY, MeterRegistry.class));
    }
}
