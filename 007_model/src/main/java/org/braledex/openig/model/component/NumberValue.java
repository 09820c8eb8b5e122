package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;
import org.braledex.openig.model.type.NumberTypeDefinition;

/**
 * A Number value.
 */
public class NumberValue implements Value {

    private final Number value;
    private final NumberTypeDefinition type;

    /**
     * Creates a new {@link NumberValue} instance.
     *
     * @param value the number value
     * @param type  the number type definition
     */
    NumberValue(Number value, NumberTypeDefinition type) {
        // Both parts are required. Values.number(Number) supplies NUMBER_TYPE when no type is
        // given. The number is not checked against the type here.
        this.value = Objects.requireNonNull(value, "The value cannot be null");
        this.type = Objects.requireNonNull(type, "The type cannot be null");
    }

    /**
     * Gets the number value.
     *
     * @return the number value
     */
    public Number get() {
        return value;
    }

    /**
     * Gets the number type definition.
     *
     * @return the number type definition
     */
    public NumberTypeDefinition type() {
        return type;
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitNumberValue(this, context);
    }

}
