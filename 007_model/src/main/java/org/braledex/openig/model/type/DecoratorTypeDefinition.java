/*
 * Object type for decorators that also carries the type of the value a decoration holds;
 * ValueResolver resolves a decorator by visiting that decoration type against the same node.
 */
package org.braledex.openig.model.type;

import java.util.List;
import java.util.Objects;

/** An {@link ObjectTypeDefinition} for decorator */
public class DecoratorTypeDefinition extends ObjectTypeDefinition {

  private final TypeDefinition decorationType;

  public DecoratorTypeDefinition(final String name,
                                 final List<InterfaceTypeDefinition> interfaces,
                                 final TypeDefinition decorationType) {
    super(name, interfaces);
    // It is required because resolution delegates to it.
    this.decorationType = Objects.requireNonNull(decorationType, "the decoration type cannot be null");
  }

  public TypeDefinition decorationType() {
    return decorationType;
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitDecoratorType(this, context);
  }
}
