package org.braledex.openig.model.component;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * An explicit {@code null}.
 */
public class NullValue implements Value {

    /**
     * Creates a new {@link NullValue} instance.
     */
    NullValue() {
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        // Stands for an explicit null, as opposed to UndefinedValue. It holds no state.
        return visitor.visitNullValue(this, context);
    }

}
