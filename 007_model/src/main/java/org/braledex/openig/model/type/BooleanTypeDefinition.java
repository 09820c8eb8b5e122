/*
 * Single shared boolean type named Boolean; the private constructor keeps INSTANCE the only one.
 */
package org.braledex.openig.model.type;

/** An {@link TypeDefinition} of a boolean */
public final class BooleanTypeDefinition extends TypeDefinition {

  public static final BooleanTypeDefinition INSTANCE = new BooleanTypeDefinition();

  private BooleanTypeDefinition() {
    super("Boolean");
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitBooleanType(this, context);
  }
}
