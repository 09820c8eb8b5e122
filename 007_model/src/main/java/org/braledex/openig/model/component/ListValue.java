package org.braledex.openig.model.component;

import java.util.List;
import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * An ordered list of {@link Value}s, without any type definition.
 */
public class ListValue implements Value {

    private final List<Value> list;

    /**
     * Creates a new {@link ListValue} holder.
     *
     * @param list the list of values
     */
    ListValue(List<Value> list) {
        // The given list is stored as is, not copied, so later changes by the caller show through
        // list().
        this.list = Objects.requireNonNull(list, "The list cannot be null");
    }

    /**
     * Returns a copy of the list of values, in their order.
     *
     * @return the list of values
     */
    public List<Value> list() {
        // List.copyOf gives an unmodifiable snapshot and throws if any element is null.
        return List.copyOf(list);
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitListValue(this, context);
    }

}
