package org.braledex.openig.model.type;

import java.util.function.Supplier;

import org.braledex.openig.model.component.ReferenceValue;
import org.braledex.openig.model.component.Value;
import org.braledex.util.Reject;

/**
 * Represents a default value for an {@link AttributeDefinition}.
 */
public interface DefaultValueProvider {

    /**
     * Creates a provider based on a predefined value for an attribute.
     *
     * @param value the predefined value, must not be a {@link ReferenceValue}
     * @return DefinedDefaultValueProvider the computed default value provider
     */
    static DefinedDefaultValueProvider defined(final Value value) {
        Reject.ifNull(value, "the fixed value cannot be null");
        // A fixed value is handed unchanged to every instance, whereas reference() resolves its
        // name in the model each time a default is applied.
        Reject.ifTrue(value instanceof ReferenceValue,
                      "the value cannot be a reference value, use DefaultValueProvider.reference() instead");
        return new DefinedDefaultValueProvider(value);
    }

    /**
     * Creates a provider to point at an existing component as a value for an attribute.
     *
     * @param reference the reference to a component
     * @return ComponentReferenceDefaultValueProvider the computed default value provider
     */
    static ComponentReferenceDefaultValueProvider reference(final String reference) {
        // The name need not resolve yet; it is looked up or created when the default is applied.
        Reject.ifNull(reference, "the reference cannot be null");
        return new ComponentReferenceDefaultValueProvider(reference);
    }

    /**
     * Creates a provider based on supplier.
     * <p>
     * <strong>Note</strong>: use with care as this mechanism is intended for "complex" defaults values.
     * <p>
     * The supplier is called each time the default value is needed.
     *
     * @param name this name *must* describe the generated value without ambiguity.
     * @param valueSupplier The supplier of values
     * @return DynamicDefaultValueProvider the computed default value provider
     */
    static DynamicDefaultValueProvider dynamic(final String name, final Supplier<Value> valueSupplier) {
        Reject.ifNull(name, "the description cannot be null");
        Reject.ifNull(valueSupplier, "the valueSupplier cannot be null");
        // The supplier is not called here; it runs each time a default is needed, so it must
        // tolerate repeated calls.
        return new DynamicDefaultValueProvider(name, valueSupplier);
    }

    /**
     * Accept a visitor implementing {@link DefaultValueProviderVisitor}.
     *
     * @param visitor the visitor
     * @param context the context
     * @return the result of the visitor
     */
    <T, C> T accept(DefaultValueProviderVisitor<T, C> visitor, C context);
}
