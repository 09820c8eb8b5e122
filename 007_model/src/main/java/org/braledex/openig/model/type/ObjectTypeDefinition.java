package org.braledex.openig.model.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Similar to an object and DTO in the POO world, represents a heap object in
 * {@link org.braledex.openig.model.component.Model}, a *component* or a *decoration*.
 */
public abstract class ObjectTypeDefinition extends TypeDefinition {

  private final List<InterfaceTypeDefinition> interfaces = new ArrayList<>();
  /**
   * Insertion-ordered here, but attributes() returns a Map.copyOf snapshot, which does not keep
   * that order.
   */
  private final Map<String, AttributeDefinition> attributes = new LinkedHashMap<>();

  protected ObjectTypeDefinition(final String name, List<InterfaceTypeDefinition> interfaces) {
    super(name);
    this.interfaces.addAll(Objects.requireNonNull(interfaces, "the interfaces list cannot be null"));
  }

  public Map<String, AttributeDefinition> attributes() {
    return Map.copyOf(attributes);
  }

  public List<InterfaceTypeDefinition> interfaces() {
    return List.copyOf(interfaces);
  }

  public void addAttribute(final AttributeDefinition attribute) {
    Objects.requireNonNull(attribute, "the attribute cannot be null");
    // An attribute with an existing name replaces the earlier definition.
    this.attributes.put(attribute.name(), attribute);
  }
}
