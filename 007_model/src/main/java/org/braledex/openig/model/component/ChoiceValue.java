package org.braledex.openig.model.component;

import java.util.Objects;

import org.braledex.openig.model.component.visitor.ValueVisitor;
import org.braledex.openig.model.type.ChoiceTypeDefinition;

/**
 * Contains a value within an enumerated set of choices.
 */
public class ChoiceValue implements Value {

    private final Value selection;
    private final ChoiceTypeDefinition type;

    /**
     * Creates a new {@link ChoiceValue} instance.
     *
     * @param selection the selected value
     * @param type      the choice type definition
     */
    ChoiceValue(Value selection, ChoiceTypeDefinition type) {
        // Both parts are required. Values.choice stores the option's own Value, looked up in the
        // type, not the raw selection string.
        this.selection = Objects.requireNonNull(selection, "The selected value cannot be null");
        this.type = Objects.requireNonNull(type, "The type cannot be null");
    }

    /**
     * Gets the selected value.
     *
     * @return the selected value
     */
    public Value selection() {
        return selection;
    }

    /**
     * Gets the choice type definition controlling this value.
     *
     * @return the choice type definition
     */
    public ChoiceTypeDefinition type() {
        return type;
    }

    @Override
    public <T, C> T accept(ValueVisitor<T, C> visitor, C context) {
        return visitor.visitChoiceValue(this, context);
    }

}
