package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * Value referencing another {@link ComponentInstance}.
 */
public class ReferenceValue implements Value {

    private final ComponentInstance instance;

    /**
     * Creates a new {@link ReferenceValue} instance.
     *
     * @param instance the component instance linked to this value
     */
    ReferenceValue(ComponentInstance instance) {
        // Holds the target instance itself, not its name, so the target must already exist when
        // this value is made.
        this.instance = Objects.requireNonNull(instance, "The component instance cannot be null");
    }

    /**
     * Gets the component instance referenced.
     *
     * @return the component instance referenced
     */
    public ComponentInstance reference() {
        return instance;
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitReferenceValue(this, context);
    }

}
