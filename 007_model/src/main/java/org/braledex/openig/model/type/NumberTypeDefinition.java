/*
 * Single shared number type named Number; the private constructor keeps INSTANCE the only one.
 */
package org.braledex.openig.model.type;

/** An {@link TypeDefinition} of a number */
public final class NumberTypeDefinition extends TypeDefinition {

  public static final NumberTypeDefinition INSTANCE = new NumberTypeDefinition();

  private NumberTypeDefinition() {
    super("Number");
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitNumberType(this, context);
  }
}
