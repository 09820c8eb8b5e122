/*
 * Object type for components, built from a name and the interfaces it implements; ValueResolver
 * reads a string or object node of this type as a reference.
 */
package org.braledex.openig.model.type;

import java.util.List;

/** An {@link TypeDefinition} for component */
public class ComponentTypeDefinition extends ObjectTypeDefinition {

  public ComponentTypeDefinition(final String name, final InterfaceTypeDefinition... interfaces) {
    this(name, List.of(interfaces));
  }

  public ComponentTypeDefinition(final String name, List<InterfaceTypeDefinition> interfaces) {
    super(name, interfaces);
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitComponentType(this, context);
  }
}
