/*
 * Default provider holding one fixed Value, returned unchanged whenever the attribute is missing;
 * it is built through DefaultValueProvider.defined, which rejects reference values.
 */
package org.braledex.openig.model.type;

import java.util.Objects;

import org.braledex.openig.model.component.Value;

/**
 * A fixed value for an {@link AttributeDefinition}.
 */
public class DefinedDefaultValueProvider implements DefaultValueProvider {

  private final Value value;

  DefinedDefaultValueProvider(Value value) {
    this.value = Objects.requireNonNull(value, "the default value cannot be null");
  }

  public Value value() {
    return value;
  }

  @Override
  public <T, C> T accept(DefaultValueProviderVisitor<T, C> visitor, C context) {
    return visitor.visitDefined(this, context);
  }
}
