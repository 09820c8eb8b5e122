/*
 * Builds component instances of one fixed object type from JSON configuration. Each new instance
 * is added to the model first. Then every attribute of the type is resolved, either from its
 * config node through a ValueResolver or, when that node is null, from the attribute's default
 * provider. Finally one decoration is attached per decoration node. An attribute that is null in
 * the config and has no default raises IllegalArgumentException naming it.
 */
package org.braledex.openig.model.resolver;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Decoration;
import org.braledex.openig.model.component.Model;
import org.braledex.openig.model.component.Property;
import org.braledex.openig.model.component.Value;
import org.braledex.openig.model.component.Values;
import org.braledex.openig.model.type.AttributeDefinition;
import org.braledex.openig.model.type.ComponentReferenceDefaultValueProvider;
import org.braledex.openig.model.type.DefaultValueProvider;
import org.braledex.openig.model.type.DefaultValueProviderVisitor;
import org.braledex.openig.model.type.DefinedDefaultValueProvider;
import org.braledex.openig.model.type.DynamicDefaultValueProvider;
import org.braledex.openig.model.type.ObjectTypeDefinition;

/**
 * The default implementation of the {@link ComponentInstanceFactory}. It handles standard types.
 */
public class DefaultComponentInstanceFactory implements ComponentInstanceFactory {

  private final ObjectTypeDefinition type;

  public DefaultComponentInstanceFactory(final ObjectTypeDefinition typeDefinition) {
    this.type = Objects.requireNonNull(typeDefinition, "the type cannot be null");
  }

  @Override
  public ObjectTypeDefinition supportedType() {
    return type;
  }

  @Override
  public ComponentInstance create(final Model model,
                                  final String name,
                                  final JsonValue config,
                                  final List<JsonValue> decorations) {
    // A fresh random UUID is drawn on each call, so repeated calls with the same name still give
    // distinct identifiers.
    ComponentInstance componentInstance = new ComponentInstance(UUID.randomUUID(), name, this.type);

    // The instance is registered before its attributes and decorations are resolved, since those
    // steps can call findOrCreateInstance with this instance as context.
    model.addComponentInstance(componentInstance);

    // attributes() returns a Map.copyOf copy, whose iteration order is unspecified, so attributes
    // are not resolved in declaration order.
    for (AttributeDefinition attribute : type.attributes().values()) {
      JsonValue node = config.get(attribute.name());
      Value resolved = resolvePropertyValue(model, componentInstance, attribute, node);
      componentInstance.addProperty(new Property(attribute.name(), attribute.type(), resolved));
    }

    for (JsonValue decoration : decorations) {
      // The decorator's name is the last segment of the decoration node's JSON pointer, that is,
      // its key.
      String decoratorName = decoration.getPointer().leaf();
      ComponentInstance decorator = model.findOrCreateInstance(decoratorName, componentInstance);
      ValueResolver resolver = new ValueResolver(model, decoration);
      // The value is resolved against the decorator's own type; for a DecoratorTypeDefinition the
      // resolver delegates to its decoration type.
      componentInstance.addDecoration(new Decoration(decorator, decorator.type().accept(resolver, decorator)));
    }

    return componentInstance;
  }

  private Value resolvePropertyValue(Model model,
                                     ComponentInstance componentInstance,
                                     AttributeDefinition attribute,
                                     JsonValue node) {
    if (node.isNull()) {
      return attribute.defaultValueProvider().map(defaultValue(model, componentInstance))
                      .orElseThrow(() ->
                                           new IllegalArgumentException("Attribute " + attribute.name()
                                                                                + " is missing"));
    }

    return attribute.type().accept(new ValueResolver(model, node), componentInstance);
  }

  /**
   * Turns a default provider into a Value: a fixed value is returned as is, a component reference
   * goes through findOrCreateInstance with this instance as context, and a dynamic supplier is
   * called anew.
   */
  private Function<DefaultValueProvider, Value> defaultValue(Model model, ComponentInstance componentInstance) {
    return provider -> provider.accept(new DefaultValueProviderVisitor<Value, Void>() {
      @Override
      public Value visitDefined(DefinedDefaultValueProvider provider, Void context) {
        return provider.value();
      }

      @Override
      public Value visitComponentReference(ComponentReferenceDefaultValueProvider provider, Void context) {
        return Values.reference(model.findOrCreateInstance(provider.reference(), componentInstance));
      }

      @Override
      public Value visitDynamic(DynamicDefaultValueProvider provider, Void context) {
        return provider.valueSupplier().get();
      }
    }, null);
  }
}
