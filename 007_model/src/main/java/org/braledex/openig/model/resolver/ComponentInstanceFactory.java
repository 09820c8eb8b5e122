package org.braledex.openig.model.resolver;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.openig.model.component.ComponentInstance;
import org.braledex.openig.model.component.Model;
import org.braledex.openig.model.type.ObjectTypeDefinition;

/**
 * Factory interface for {@link ComponentInstance}s. Implementers should create {@link ComponentInstance}s for a
 * particular {@link ObjectTypeDefinition}.
 */
public interface ComponentInstanceFactory {

  /**
   * Returns the type of {@link ObjectTypeDefinition} this factory supports.
   *
   * @return the supported {@link ObjectTypeDefinition}
   */
  ObjectTypeDefinition supportedType();

  /**
   * Creates a new {@link ComponentInstance} based on the type it supports, within the given model.
   *
   * @param model the model to link the {@link ComponentInstance} to
   * @param name the name of the {@link ComponentInstance}
   * @param config the configuration's JSON of the {@link ComponentInstance}
   * @param decorations the JSON nodes of the decorations
   * @return the {@link ComponentInstance}
   */
  ComponentInstance create(final Model model,
                           final String name,
                           final JsonValue config,
                           final List<JsonValue> decorations);
}
