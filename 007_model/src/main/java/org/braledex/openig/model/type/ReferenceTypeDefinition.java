/*
 * Type of a reference to another type, named like Reference<Boolean>; ValueResolver accepts a
 * string naming an instance or an object node added as a new instance description.
 */
package org.braledex.openig.model.type;

import java.util.Objects;

/** An {@link TypeDefinition} of a reference */
public class ReferenceTypeDefinition extends TypeDefinition {

  private final TypeDefinition reference;

  public ReferenceTypeDefinition(TypeDefinition reference) {
    super("Reference<" + Objects.requireNonNull(reference).name() + ">");
    this.reference = reference;
  }

  public TypeDefinition reference() {
    return reference;
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitReferenceType(this, context);
  }
}
