/*
 * Single shared type for raw JSON, named JSON; ValueResolver keeps such a node as is, wrapped by
 * Values.json, without checking its shape.
 */
package org.braledex.openig.model.type;

/** An {@link TypeDefinition} of a JSON object */
public final class JsonObjectTypeDefinition extends TypeDefinition {

  public static final JsonObjectTypeDefinition INSTANCE = new JsonObjectTypeDefinition();

  private JsonObjectTypeDefinition() {
    super("JSON");
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitJsonObjectType(this, context);
  }
}
