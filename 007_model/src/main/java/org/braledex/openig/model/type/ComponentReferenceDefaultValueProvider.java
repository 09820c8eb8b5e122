package org.braledex.openig.model.type;

import java.util.Objects;

/**
 * Reference to another {@link org.braledex.openig.model.component.ComponentInstance} as a default value
 * for an {@link AttributeDefinition}.
 *
 * The reference will be used whenever the attribute is omitted.
 */
public class ComponentReferenceDefaultValueProvider implements DefaultValueProvider {

  private final String reference;

  /**
   * Package-private: built through DefaultValueProvider.reference(). The name is only resolved
   * when a component omits the attribute, so the target need not exist yet.
   */
  ComponentReferenceDefaultValueProvider(String reference) {
    this.reference = Objects.requireNonNull(reference, "the reference name cannot be null");
  }

  public String reference() {
    return reference;
  }

  @Override
  public <T, C> T accept(DefaultValueProviderVisitor<T, C> visitor, C context) {
    return visitor.visitComponentReference(this, context);
  }
}
