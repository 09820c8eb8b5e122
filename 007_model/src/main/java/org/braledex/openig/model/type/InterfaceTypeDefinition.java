/*
 * Named interface type that may extend other interfaces and carries no attributes; ValueResolver
 * throws when asked to read a JSON node as this type.
 */
package org.braledex.openig.model.type;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An {@link TypeDefinition} for interface */
public class InterfaceTypeDefinition extends TypeDefinition {

  private final List<InterfaceTypeDefinition> interfaces = new ArrayList<>();

  public InterfaceTypeDefinition(final String name, final InterfaceTypeDefinition... interfaces) {
    this(name, List.of(interfaces));
  }

  public InterfaceTypeDefinition(final String name, List<InterfaceTypeDefinition> interfaces) {
    super(name);
    // The list is copied into a private list, so later changes to the caller's list do not affect
    // this type.
    this.interfaces.addAll(Objects.requireNonNull(interfaces, "the interfaces list cannot be null"));
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitInterfaceType(this, context);
  }

  public List<InterfaceTypeDefinition> interfaces() {
    return List.copyOf(interfaces);
  }
}
