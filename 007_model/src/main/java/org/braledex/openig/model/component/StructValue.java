package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;

/**
 * Contains a {@link ComponentInstance}.
 */
public class StructValue implements Value {

    private final ComponentInstance structure;

    /**
     * Creates a new {@link StructValue} instance.
     *
     * @param structure the component instance
     */
    StructValue(ComponentInstance structure) {
        // Required. Values.struct rejects null first with its own message; this check also covers
        // callers inside the package.
        this.structure = Objects.requireNonNull(structure, "The struct cannot be null");
    }

    /**
     * Gets the component instance contained in this value.
     *
     * @return the component instance in the component value
     */
    public ComponentInstance struct() {
        return structure;
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitStructValue(this, context);
    }

}
