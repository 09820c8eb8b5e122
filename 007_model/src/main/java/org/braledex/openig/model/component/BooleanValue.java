package org.braledex.openig.model.component;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * A Boolean value.
 */
public class BooleanValue implements Value {

    /**
     * A primitive field, so the value can never be null; code outside the package creates
     * instances only through Values.bool.
     */
    private final boolean value;

    /**
     * Creates a new {@link BooleanValue} instance.
     *
     * @param value the boolean value
     */
    BooleanValue(boolean value) {
        this.value = value;
    }

    /**
     * Gets the boolean value as a primitive boolean.
     *
     * @return the boolean value
     */
    public boolean bool() {
        return value;
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitBooleanValue(this, context);
    }

}
