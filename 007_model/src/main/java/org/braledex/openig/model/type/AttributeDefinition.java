/*
 * Describes one attribute of an object type: its name, its type and an optional default provider.
 * An attribute counts as optional exactly when it has a default, and the factory uses that default
 * when the configuration leaves the attribute null.
 */
package org.braledex.openig.model.type;

import java.util.Objects;
import java.util.Optional;

/**
 * Contains the *definition* of an attribute of an {@link ObjectTypeDefinition}.
 */
public class AttributeDefinition {

  private final String name;
  private final TypeDefinition type;
  private final DefaultValueProvider defaultValueProvider;

  public AttributeDefinition(String name, TypeDefinition type) {
    // With no default provider, the attribute is required.
    this(name, type, null);
  }

  public AttributeDefinition(String name, TypeDefinition type, DefaultValueProvider defaultValueProvider) {
    this.name = Objects.requireNonNull(name, "the attribute name cannot be null");
    this.type = Objects.requireNonNull(type, "the attribute type cannot be null");
    this.defaultValueProvider = defaultValueProvider;
  }

  public String name() {
    return name;
  }

  public TypeDefinition type() {
    return type;
  }

  public boolean isOptional() {
    return defaultValueProvider != null;
  }

  public Optional<DefaultValueProvider> defaultValueProvider() {
    return Optional.ofNullable(defaultValueProvider);
  }
}
