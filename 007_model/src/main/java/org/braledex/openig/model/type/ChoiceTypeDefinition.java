/*
 * Defines a type whose values come from a fixed list of named options, each holding a Value,
 * together with the type of those values. Instances are made only through the Builder, which
 * requires at least two options before build. The built type copies the builder's options and
 * exposes them as a copy or looks one up by name.
 */
package org.braledex.openig.model.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.braledex.openig.model.component.Value;
import org.braledex.util.Reject;

/** An {@link TypeDefinition} of a choice of predefined values. */
public final class ChoiceTypeDefinition extends TypeDefinition {

    private final List<Option> options = new ArrayList<>();
    private final TypeDefinition choiceType;

    private ChoiceTypeDefinition(final Builder builder) {
        super(builder.name);
        this.choiceType = builder.optionType;
        // The options are copied, so later option calls on the same builder do not change a type
        // already built.
        this.options.addAll(builder.options);
    }

    @Override
    public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
        return visitor.visitChoiceType(this, context);
    }

    public TypeDefinition choiceType() {
        return choiceType;
    }

    public List<Option> options() {
        // List.copyOf gives callers an unmodifiable snapshot, so the option list cannot be changed
        // from outside.
        return List.copyOf(options);
    }

    public Option option(String name) {
        // Returns the first option with that name, so a later duplicate is never found. An unknown
        // name throws NoSuchElementException, and a null name throws NullPointerException.
        return options.stream().filter(o -> name.equals(o.name())).findFirst().orElseThrow();
    }

    /** A choice option. */
    public static final class Option {

        private final String name;
        private final Value value;

        private Option(final String name, final Value value) {
            this.name = Objects.requireNonNull(name, "the option name cannot be null");
            this.value = Objects.requireNonNull(value, "the option value cannot be null");
        }

        public String name() {
            return name;
        }

        public Value value() {
            return value;
        }
    }

    public static Builder builder(final String name, final TypeDefinition choiceType) {
        return new Builder(name, choiceType);
    }

    public static final class Builder {

        private final String name;
        private final TypeDefinition optionType;
        private final List<Option> options = new ArrayList<>();

        private Builder(final String name, final TypeDefinition type) {
            this.name = Objects.requireNonNull(name, "the choice name cannot be null");
            this.optionType = Objects.requireNonNull(type, "the choice type cannot be null");
        }

        public Builder option(String name, Value value) {
            options.add(new Option(name, value));
            return this;
        }

        public ChoiceTypeDefinition build() {
            Reject.ifTrue(options.size() < 2, "two options are required to build a choice");
            return new ChoiceTypeDefinition(this);
        }
    }
}
