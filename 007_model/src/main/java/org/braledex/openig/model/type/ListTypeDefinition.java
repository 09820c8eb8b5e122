/*
 * Type of a list whose items all share one type; the name embeds the item type's name, so an item
 * type named Number gives List<Number>.
 */
package org.braledex.openig.model.type;

import java.util.Objects;

/** An {@link TypeDefinition} of a list */
public class ListTypeDefinition extends TypeDefinition {

  private final TypeDefinition itemType;

  public ListTypeDefinition(TypeDefinition itemType) {
    super("List<" + Objects.requireNonNull(itemType).name() + ">");
    this.itemType = itemType;
  }

  public TypeDefinition itemType() {
    return itemType;
  }

  @Override
  public <T, C> T accept(TypeDefinitionVisitor<T, C> visitor, C context) {
    return visitor.visitListType(this, context);
  }
}
