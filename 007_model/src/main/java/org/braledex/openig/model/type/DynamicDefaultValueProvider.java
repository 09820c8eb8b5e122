/*
 * Default provider wrapping a Supplier that the factory calls every time a missing attribute needs
 * a value, so each instance may get a fresh value; the name describes what is generated.
 */
package org.braledex.openig.model.type;

import java.util.Objects;
import java.util.function.Supplier;

import org.braledex.openig.model.component.Value;

/**
 * Supplier for values in an {@link AttributeDefinition}.
 */
public final class DynamicDefaultValueProvider implements DefaultValueProvider {

  private final String name;
  private final Supplier<Value> valueSupplier;

  /**
   * Package-private, so instances are created through DefaultValueProvider.dynamic.
   */
  DynamicDefaultValueProvider(String name, Supplier<Value> valueSupplier) {
    this.name = Objects.requireNonNull(name, "the description cannot be null");
    this.valueSupplier = Objects.requireNonNull(valueSupplier, "the default value supplier cannot be null");
  }

  public Supplier<Value> valueSupplier() {
    return valueSupplier;
  }

  public String name() {
    return name;
  }

  @Override
  public <T, C> T accept(DefaultValueProviderVisitor<T, C> visitor, C context) {
    return visitor.visitDynamic(this, context);
  }
}
