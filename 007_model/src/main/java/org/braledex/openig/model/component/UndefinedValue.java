package org.braledex.openig.model.component;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * Explicitly undefined value.
 */
public final class UndefinedValue implements Value {

    /**
     * Creates a new {@link UndefinedValue} instance.
     */
    UndefinedValue() {
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        // The class is final and holds no state, so any two instances mean the same thing.
        return visitor.visitUndefinedValue(this, context);
    }

}
