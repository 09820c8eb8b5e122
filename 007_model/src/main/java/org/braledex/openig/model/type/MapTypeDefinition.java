/*
 * Type of a string-keyed map with one value type, named like Map<String, Boolean>; ValueResolver
 * keys each entry by its JSON member name.
 */
package org.braledex.openig.model.type;

/** An {@link TypeDefinition} of a map */
public class MapTypeDefinition extends TypeDefinition {

  private final TypeDefinition valueType;

  public MapTypeDefinition(TypeDefinition valueType) {
    super("Map<String, " + valueType.name() + ">");
    this.valueType = valueType;
  }

  public TypeDefinition valueType() {
    return valueType;
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitMapType(this, context);
  }
}
